// Example host (world console actions): moves and turns the player, places blocks, spawns/removes entities, hands items.
package examplehost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.Vec3;

public final class WorldActions {
    /** Console help, one line per action. */
    public static final List<String> HELP = List.of(
        "tp x y z [dimension]      move the player (e.g. dimension minecraft:the_nether)",
        "look x y z                turn the player to look at a point",
        "sneak on|off              hold or release sneak",
        "block x y z <id>          set a block (stone, slime_block, honey_block, air, ...)",
        "entity x y z [vx vy vz]   spawn a plain moving entity, prints its UUID",
        "remove <uuid> [reason]    remove an entity (discarded, killed, unloaded_to_chunk)",
        "chunk unload|load x z     unload the player's level's chunk holding block x z (its entities leave,"
            + " unloaded_to_chunk) or load it again (they come back)",
        "hold <item id>            put a registered item in the main hand",
        "tooltip                   show the held item's tooltip",
        "list                      list entities (and what other parts add) per level");

    /** The entities of unloaded chunks, kept as a save keeps them, per level and chunk. */
    private static final Map<ServerLevel, Map<ChunkPos, List<Entity>>> UNLOADED = new HashMap<>();

    /** Extra sections for `list` (e.g. sub-levels); each returns lines to print. */
    public static final List<Function<MinecraftServer, List<String>>> LIST_SECTIONS = new ArrayList<>();

    private WorldActions() {}

    /**
     * Runs one console line if it is a world action; returns false if the first word is not one.
     * Bad arguments print the action's usage.
     */
    public static boolean handle(MinecraftServer server, ServerPlayer player, String line) {
        String[] w = line.trim().split("\\s+");
        try {
            switch (w[0]) {
                case "tp" -> tp(player, d(w, 1), d(w, 2), d(w, 3), w.length > 4 ? w[4] : null);
                case "look" -> look(player, d(w, 1), d(w, 2), d(w, 3));
                case "sneak" -> sneak(player, bool(w, 1));
                case "block" -> block(player.serverLevel(), (int) Math.floor(d(w, 1)), (int) Math.floor(d(w, 2)),
                    (int) Math.floor(d(w, 3)), w[4]);
                case "entity" -> entity(player.serverLevel(), new Vec3(d(w, 1), d(w, 2), d(w, 3)),
                    w.length > 4 ? new Vec3(d(w, 4), d(w, 5), d(w, 6)) : Vec3.ZERO);
                case "remove" -> remove(server, UUID.fromString(w[1]), w.length > 2
                    ? Entity.RemovalReason.valueOf(w[2].toUpperCase()) : Entity.RemovalReason.DISCARDED);
                case "chunk" -> {
                    if (!w[1].matches("load|unload")) throw new IllegalArgumentException(w[1]);
                    chunk(player.serverLevel(), w[1].equals("load"), new ChunkPos(BlockPos.containing(d(w, 2), 0, d(w, 3))));
                }
                case "hold" -> hold(player, w[1]);
                case "tooltip" -> tooltip(player);
                case "list" -> list(server);
                default -> {
                    return false;
                }
            }
        } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
            for (String h : HELP) {
                if (h.startsWith(w[0] + " ")) ConsoleOut.line("usage: " + h);
            }
        }
        return true;
    }

    private static double d(String[] w, int i) { return Double.parseDouble(w[i]); }

    private static boolean bool(String[] w, int i) {
        if (w[i].equals("on")) return true;
        if (w[i].equals("off")) return false;
        throw new IllegalArgumentException(w[i]);
    }

    /** Moves the player, to another dimension too when one is named. */
    public static void tp(ServerPlayer player, double x, double y, double z, String dimension) {
        ServerLevel dest = player.serverLevel();
        if (dimension != null) {
            dest = null;
            for (ServerLevel level : player.getServer().getAllLevels()) {
                String id = level.dimension().location().toString();
                if (id.equals(dimension) || id.equals("minecraft:" + dimension)) dest = level;
            }
            if (dest == null) {
                ConsoleOut.line("no such dimension: " + dimension);
                return;
            }
        }
        player.changeDimension(new DimensionTransition(dest, new Vec3(x, y, z), Vec3.ZERO,
            player.getYRot(), player.getXRot(), DimensionTransition.DO_NOTHING));
        ConsoleOut.line("player at " + fmt(player.position()) + " in " + dest.dimension().location());
    }

    public static void look(Player player, double x, double y, double z) {
        player.lookAt(new Vec3(x, y, z));
        ConsoleOut.line("looking at " + fmt(new Vec3(x, y, z)) + String.format(" (yaw %.1f, pitch %.1f)",
            player.getYRot(), player.getXRot()));
    }

    public static void sneak(Player player, boolean on) {
        player.setShiftKeyDown(on);
        ConsoleOut.line("sneaking: " + (on ? "on" : "off"));
    }

    /** Sets a block; false if the id names no block. */
    public static boolean block(ServerLevel level, int x, int y, int z, String id) {
        Block block = Blocks.byId(id);
        if (block == null) {
            ConsoleOut.line("no such block: " + id + " (known: " + String.join(", ", Blocks.ids()) + ")");
            return false;
        }
        level.setBlockAndUpdate(new BlockPos(x, y, z), block.defaultBlockState());
        ConsoleOut.line("block " + block + " at " + x + " " + y + " " + z + " in " + level.dimension().location());
        return true;
    }

    /** Spawns a plain entity that drifts by the given motion each tick; returns its UUID. */
    public static UUID entity(ServerLevel level, Vec3 pos, Vec3 motion) {
        Entity e = EntityType.PIG.create(level);
        e.setPos(pos);
        e.setDeltaMovement(motion);
        level.addFreshEntity(e);
        ConsoleOut.line("spawned entity " + e.getUUID() + " at " + fmt(pos));
        return e.getUUID();
    }

    /** Removes the entity with this UUID in any level for the reason; false if there is none. */
    public static boolean remove(MinecraftServer server, UUID id, Entity.RemovalReason reason) {
        for (ServerLevel level : server.getAllLevels()) {
            Entity e = level.getEntity(id);
            if (e != null) {
                e.remove(reason);
                ConsoleOut.line("removed (" + reason + ") " + e);
                return true;
            }
        }
        ConsoleOut.line("no such entity: " + id);
        return false;
    }

    /**
     * Unloads a chunk: its entities leave the level (UNLOADED_TO_CHUNK) and are kept; loading it again
     * brings copies of them back, as a chunk's entities are read again from the save.
     */
    public static void chunk(ServerLevel level, boolean load, ChunkPos chunk) {
        List<Entity> kept = UNLOADED.computeIfAbsent(level, k -> new HashMap<>())
            .computeIfAbsent(chunk, k -> new ArrayList<>());
        level.setChunkLoaded(chunk, load);
        if (load) {
            for (Entity e : kept) {
                Entity copy = e.getType().create(level);
                copy.restoreFrom(e);
                level.addFreshEntity(copy);
            }
            ConsoleOut.line("chunk " + chunk + " loaded: " + kept.size() + " entities back");
            kept.clear();
            return;
        }
        for (Entity e : level.getAllEntities()) {
            if (e instanceof Player || !chunk.equals(new ChunkPos(e.blockPosition()))) continue;
            e.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
            kept.add(e);
        }
        ConsoleOut.line("chunk " + chunk + " unloaded: " + kept.size() + " entities kept");
    }

    /** Puts a fresh stack of a registered item in the main hand; false if the id names no item. */
    public static boolean hold(Player player, String id) {
        Item item = Item.byId(id);
        if (item == null) {
            ConsoleOut.line("no such item: " + id);
            return false;
        }
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
        ConsoleOut.line("holding " + player.getMainHandItem());
        return true;
    }

    /** Prints the held item's name line and the lines its item adds. */
    public static void tooltip(Player player) {
        ItemStack stack = player.getMainHandItem();
        if (stack.isEmpty()) {
            ConsoleOut.line("nothing in hand");
            return;
        }
        List<Component> lines = new ArrayList<>();
        stack.getItem().appendHoverText(stack, Item.TooltipContext.EMPTY, lines, TooltipFlag.NORMAL);
        ConsoleOut.line("[tooltip] " + stack);
        for (Component c : lines) ConsoleOut.line("[tooltip]   " + c.getString());
    }

    /** Every entity per level, then the extra sections. */
    public static void list(MinecraftServer server) {
        for (ServerLevel level : server.getAllLevels()) {
            List<Entity> all = level.getAllEntities();
            ConsoleOut.line("[list] " + level.dimension().location() + ": " + all.size() + " entities, "
                + level.getBlocks().size() + " blocks");
            for (Entity e : all) ConsoleOut.line("[list]   " + e);
        }
        for (Function<MinecraftServer, List<String>> section : LIST_SECTIONS) {
            for (String s : section.apply(server)) ConsoleOut.line("[list] " + s);
        }
    }

    private static String fmt(Vec3 v) { return String.format("%.2f %.2f %.2f", v.x, v.y, v.z); }
}
