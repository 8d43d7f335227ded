// Stand-in for the portals mod (IPModInfoChecking): the chat warnings about loaded mods known to clash with portals.
package qouteall.imm_ptl.core.compat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.neoforged.fml.ModList;

public final class IPModInfoChecking {
    /** Mod id -> what goes wrong with it. */
    private static final Map<String, String> SEVERE_INCOMPAT = Map.of(
        "sable", "moving sub-levels are not seen through portals and may break portal rendering");

    private IPModInfoChecking() {
    }

    public static List<MutableComponent> getSevereIncompatWarningText() {
        List<MutableComponent> out = new ArrayList<>();
        SEVERE_INCOMPAT.forEach((modId, problem) -> {
            if (ModList.get().isLoaded(modId)) {
                out.add(Component.literal("[Immersive Portals] Severe incompatibility with " + modId + ": " + problem)
                    .withStyle(ChatFormatting.RED));
            }
        });
        return out;
    }
}
