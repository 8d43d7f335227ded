// Example host (stand-in for the game's client loop): syncs the client's copies, runs client work, draws frames, clicks.
package examplehost;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.irisshaders.iris.api.v0.IrisApi;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import qouteall.imm_ptl.core.ClientWorldLoader;
import qouteall.imm_ptl.core.portal.Portal;

public final class ClientActions {
    /** Frames are drawn halfway between two ticks, so per-frame follow shows interpolated poses. */
    private static final float FRAME_PARTIAL_TICK = 0.5f;
    private static final double REACH = 5.0;

    private static ServerPlayer serverPlayer;
    private static final List<String> lastFrame = new ArrayList<>();

    static {
        // Packets' enqueueWork lands on the client's queue, run at the client's next turn.
        PacketDistributor.clientExecutor = task -> Minecraft.getInstance().execute(task);
    }

    private ClientActions() {}

    /** The client joins as the server's first player: its levels and player are made, queued work runs. */
    public static void join() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerPlayer player = server.getPlayerList().getPlayers().get(0);
        if (player == serverPlayer) return;
        serverPlayer = player;
        Minecraft mc = Minecraft.getInstance();
        mc.player = new LocalPlayer(ClientWorldLoader.getWorld(serverPlayer.level().dimension()),
                new ClientPacketListener(serverPlayer), serverPlayer.getName().getString());
        sync();
        ModActions.clientJoined();
        mc.runTasks();
    }

    /** After each server tick: sync the copies, run queued client work, draw one frame. */
    public static void afterServerTick() {
        if (serverPlayer == null) join();
        sync();
        Minecraft.getInstance().runTasks();
        renderFrame(FRAME_PARTIAL_TICK);
    }

    /** Prints what the last frame drew. */
    public static void frame() {
        if (lastFrame.isEmpty()) ConsoleOut.line("no frame drawn yet (tick first)");
        lastFrame.forEach(ConsoleOut::line);
    }

    /** Shader pack on or off: when on, a shadow pass is drawn before the main pass. */
    public static void shaders(boolean on) {
        IrisApi.getInstance().setShaderPackInUse(on);
        ConsoleOut.line("shaders: " + (on ? "on (shadow pass before the main pass)" : "off"));
    }

    /** Right click at what the player looks at, as the game does it for each hand in turn. */
    public static void use() {
        LocalPlayer player = clickReady();
        HitResult hit = player.pick(REACH, FRAME_PARTIAL_TICK, false);
        for (InteractionHand hand : InteractionHand.values()) {
            if (hit instanceof EntityHitResult eh) {
                Entity target = serverEntity(eh.getEntity());
                if (clientThenServer(new PlayerInteractEvent.EntityInteract(player, hand, eh.getEntity()),
                        target == null ? null : new PlayerInteractEvent.EntityInteract(serverPlayer, hand, target))) break;
            } else if (hit instanceof BlockHitResult bh && hit.getType() == HitResult.Type.BLOCK) {
                if (clientThenServer(new PlayerInteractEvent.RightClickBlock(player, hand, bh.getBlockPos(), bh),
                        new PlayerInteractEvent.RightClickBlock(serverPlayer, hand, bh.getBlockPos(), bh))) break;
            }
            if (clientThenServer(new PlayerInteractEvent.RightClickItem(player, hand),
                    new PlayerInteractEvent.RightClickItem(serverPlayer, hand))) break;
            // The item's own use: the portal wand takes the click.
            if (hand == InteractionHand.MAIN_HAND && ModActions.clientClick(false)) break;
        }
        afterClick(hit);
    }

    /** Left click at what the player looks at: attack an entity or hit a block. */
    public static void attack() {
        LocalPlayer player = clickReady();
        HitResult hit = player.pick(REACH, FRAME_PARTIAL_TICK, false);
        if (hit instanceof EntityHitResult eh) {
            Entity target = serverEntity(eh.getEntity());
            clientThenServer(new AttackEntityEvent(player, eh.getEntity()),
                    target == null ? null : new AttackEntityEvent(serverPlayer, target));
        } else if (hit instanceof BlockHitResult bh && hit.getType() == HitResult.Type.BLOCK) {
            clientThenServer(new PlayerInteractEvent.LeftClickBlock(player, bh.getBlockPos(), bh.getDirection()),
                    new PlayerInteractEvent.LeftClickBlock(serverPlayer, bh.getBlockPos(), bh.getDirection()));
        }
        ModActions.clientClick(true);
        afterClick(hit);
    }

    private static LocalPlayer clickReady() {
        if (serverPlayer == null) join();
        syncPlayer();
        return Minecraft.getInstance().player;
    }

    private static void afterClick(HitResult hit) {
        ConsoleOut.line("clicked " + describe(hit));
        // The server's answer (hand items, packets) reaches the client before the next click.
        syncPlayer();
        Minecraft.getInstance().runTasks();
    }

    private static String describe(HitResult hit) {
        Vec3 at = hit.getLocation();
        String where = String.format(" at %.2f %.2f %.2f", at.x, at.y, at.z);
        if (hit instanceof EntityHitResult eh) {
            return eh.getEntity().getClass().getSimpleName() + " " + eh.getEntity().getUUID() + where;
        }
        if (hit instanceof BlockHitResult bh && hit.getType() == HitResult.Type.BLOCK) {
            return "block " + Minecraft.getInstance().level.getBlockState(bh.getBlockPos()) + " " + bh.getBlockPos()
                    + " face " + bh.getDirection().getName() + where;
        }
        return "air";
    }

    /**
     * Posts the client event, then the server one (the click reaches the server whatever the client
     * did); true when the client's handlers consumed the click.
     */
    private static <E extends Event & ICancellableEvent> boolean clientThenServer(E client, E server) {
        NeoForge.EVENT_BUS.post(client);
        if (server != null) NeoForge.EVENT_BUS.post(server);
        if (!client.isCanceled()) return false;
        InteractionResult result = client instanceof PlayerInteractEvent pie ? pie.getCancellationResult()
                : InteractionResult.SUCCESS;
        return result != InteractionResult.PASS;
    }

    private static Entity serverEntity(Entity clientCopy) {
        return serverPlayer.serverLevel().getEntity(clientCopy.getUUID());
    }

    // ---------- mirrors ----------

    private static void sync() {
        for (ServerLevel level : serverPlayer.getServer().getAllLevels()) {
            syncEntities(level, ClientWorldLoader.getWorld(level.dimension()));
        }
        ModActions.syncClient(serverPlayer.getServer());
        syncPlayer();
    }

    /** Client copies (same UUID) are made for new server entities, updated, and discarded when gone. */
    private static void syncEntities(ServerLevel from, ClientLevel to) {
        Set<UUID> present = new HashSet<>();
        for (Entity e : from.getAllEntities()) {
            if (e instanceof Player) continue;
            present.add(e.getUUID());
            Entity copy = to.getEntity(e.getUUID());
            if (copy == null) {
                copy = e.getType().create(to);
                if (copy == null) continue;
                copy.restoreFrom(e);
                to.addEntityDirect(copy);
            } else {
                copy.restoreFrom(e);
            }
        }
        for (Entity copy : to.getAllEntities()) {
            // As the game's client does for an entity the server no longer sends: discarded, with the leave event.
            if (!(copy instanceof Player) && !present.contains(copy.getUUID())) copy.remove(Entity.RemovalReason.DISCARDED);
        }
    }

    /** The local player takes the server player's state and follows it to its dimension. */
    private static void syncPlayer() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        ClientLevel level = ClientWorldLoader.getWorld(serverPlayer.level().dimension());
        player.restoreFrom(serverPlayer);
        if (player.level() != level) player.level().removeEntityDirect(player);
        level.addEntityDirect(player);
        mc.level = level;
    }

    // ---------- frames ----------

    /**
     * One frame at the partial tick: RenderFrameEvent.Pre, then (shaders on) a shadow pass, then the main
     * pass, each posting RenderLevelStageEvent at AFTER_TRANSLUCENT_BLOCKS; what is drawn is kept for
     * {@link #frame()}.
     */
    private static void renderFrame(float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        mc.getTimer().setPartialTick(partialTick);
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre(mc.getTimer()));

        IrisApi iris = IrisApi.getInstance();
        lastFrame.clear();
        lastFrame.add(String.format("frame at partial tick %.2f in %s, shaders %s", partialTick,
                mc.level.dimension().location(), iris.isShaderPackInUse() ? "on" : "off"));
        if (iris.isShaderPackInUse()) {
            iris.setRenderingShadowPass(true);
            try {
                drawPass("shadow pass", mc, partialTick);
            } finally {
                iris.setRenderingShadowPass(false);
            }
        }
        drawPass("main pass", mc, partialTick);

        for (Entity e : mc.level.entitiesForRendering()) {
            if (e instanceof Portal p) {
                Vec3 o = p.position();
                lastFrame.add(String.format("client portal %s origin (%.3f, %.3f, %.3f)", p.getUUID(), o.x, o.y, o.z));
            }
        }
        lastFrame.add("flywheel visualises " + ModActions.flywheelFrame() + " of "
                + ClientWorldLoader.getClientWorlds().size() + " client levels");
    }

    private static void drawPass(String pass, Minecraft mc, float partialTick) {
        LocalPlayer player = mc.player;
        Camera camera = new Camera(player.getEyePosition(partialTick), player.getYRot(), player.getXRot());
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        buffers.takeDrawings();
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS,
                new PoseStack(), camera, partialTick));
        buffers.endBatch();
        List<MultiBufferSource.BufferSource.Drawing> drawn = buffers.takeDrawings();
        drawn.removeIf(d -> d.vertices.isEmpty() && d.labels.isEmpty());
        if (drawn.isEmpty()) lastFrame.add(pass + ": nothing drawn");
        for (MultiBufferSource.BufferSource.Drawing d : drawn) lastFrame.add(pass + ": " + d);
    }
}
