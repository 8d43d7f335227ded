// Example host (stand-in for the sub-level, portals and Create mods' game-side work): physics, client sync, assembling, the portal wand.
package examplehost;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.contraptions.OrientedContraptionEntity;
import com.simibubi.create.content.contraptions.glue.SuperGlueEntity;
import dev.engine_room.flywheel.impl.visualization.VisualizationManagerImpl;
import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.neoforge.event.ForgeSablePrePhysicsTickEvent;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import qouteall.imm_ptl.core.ClientWorldLoader;
import qouteall.imm_ptl.core.compat.IPModInfoChecking;
import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.peripheral.wand.ClientPortalWandPortalCreation;
import qouteall.imm_ptl.peripheral.wand.PortalWandItem;

public final class ModActions {
    /** Console help, one line per action. */
    public static final List<String> HELP = List.of(
        "sublevel x1 y1 z1 x2 y2 z2 [vx vy vz [spin]] [dimension]  assemble a sub-level over the blocks of that box"
            + " (velocity blocks/tick, spin degrees/tick about up), prints its UUID",
        "portal x y z <dim> dx dy dz [facing]  spawn a 2x3 portal centred at x y z, front towards facing (default"
            + " south), leading to dx dy dz in dim, prints its UUID",
        "contraption x y z sx sy sz [vx vy vz [spin]]  assemble a contraption of sx*sy*sz blocks anchored at x y z,"
            + " prints its UUID",
        "glue x y z                place a glue entity over that block",
        "remove <uuid>             (also) take a sub-level apart");

    private ModActions() {
    }

    /** Runs one console line if it is one of these actions; false if not (or `remove` names no sub-level). */
    public static boolean handle(MinecraftServer server, ServerPlayer player, String line) {
        String[] w = line.trim().split("\\s+");
        ServerLevel here = player.serverLevel();
        try {
            switch (w[0]) {
                case "sublevel" -> {
                    int n = w.length;
                    ServerLevel level = here;
                    if (n > 7 && isDimension(w[n - 1])) level = level(server, w[--n]);
                    Vec3 v = n >= 10 ? vec(w, 7) : Vec3.ZERO;
                    double spin = n >= 11 ? Double.parseDouble(w[10]) : 0;
                    ServerSubLevel sub = assembleSubLevel(level, block(w, 1), block(w, 4), v, spin);
                    ConsoleOut.line("sub-level " + sub.getUniqueId() + " in " + level.dimension().location() + " "
                        + sub.logicalPose() + " box " + sub.boundingBox());
                }
                case "portal" -> {
                    Direction facing = w.length > 8 ? Direction.valueOf(w[8].toUpperCase()) : Direction.SOUTH;
                    Portal p = spawnPortal(here, vec(w, 1), level(server, w[4]).dimension(), vec(w, 5), facing);
                    ConsoleOut.line("portal " + p.getUUID() + " at " + fmt(p.position()) + " facing " + facing.getName()
                        + " -> " + p.getDestDim().location() + " " + fmt(p.getDestPos()));
                }
                case "contraption" -> {
                    AbstractContraptionEntity c = assembleContraption(here, block(w, 1), Integer.parseInt(w[4]),
                        Integer.parseInt(w[5]), Integer.parseInt(w[6]), w.length > 9 ? vec(w, 7) : Vec3.ZERO,
                        w.length > 10 ? Float.parseFloat(w[10]) : 0f);
                    ConsoleOut.line("contraption " + c.getUUID() + " anchored at " + fmt(c.getAnchorVec()) + " with "
                        + c.getContraption().getBlocks().size() + " blocks");
                }
                case "glue" -> ConsoleOut.line("glue " + placeGlue(here, block(w, 1)).getUUID() + " over " + block(w, 1));
                case "remove" -> {
                    UUID id = UUID.fromString(w[1]);
                    if (!removeSubLevel(server, id)) return false;
                    ConsoleOut.line("sub-level " + id + " taken apart");
                }
                default -> {
                    return false;
                }
            }
        } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
            if (String.valueOf(e.getMessage()).startsWith("no such")) ConsoleOut.line(e.getMessage());
            for (String h : HELP) {
                if (h.startsWith(w[0] + " ")) ConsoleOut.line("usage: " + h);
            }
        }
        return true;
    }

    private static Vec3 vec(String[] w, int i) {
        return new Vec3(Double.parseDouble(w[i]), Double.parseDouble(w[i + 1]), Double.parseDouble(w[i + 2]));
    }

    private static BlockPos block(String[] w, int i) {
        return BlockPos.containing(vec(w, i));
    }

    private static boolean isDimension(String s) {
        return !s.matches("[-+0-9.eE]+");
    }

    /** A loaded level by "namespace:path" or bare path. */
    private static ServerLevel level(MinecraftServer server, String name) {
        for (ServerLevel level : server.getAllLevels()) {
            String id = level.dimension().location().toString();
            if (id.equals(name) || id.equals("minecraft:" + name)) return level;
        }
        throw new IllegalArgumentException("no such dimension: " + name);
    }

    /** Once at start: the portal wand item, and the wand's per-frame display and drawing on the game bus. */
    public static void init() {
        PortalWandItem.register();
        WorldActions.LIST_SECTIONS.add(ModActions::list);
        NeoForge.EVENT_BUS.addListener((RenderFrameEvent.Pre e) -> {
            if (holdingPortalWand()) ClientPortalWandPortalCreation.updateDisplay();
        });
        NeoForge.EVENT_BUS.addListener((RenderLevelStageEvent e) -> {
            if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS || !holdingPortalWand()) return;
            Vec3 cam = e.getCamera().getPosition();
            ClientPortalWandPortalCreation.render(e.getPoseStack(), Minecraft.getInstance().renderBuffers().bufferSource(),
                cam.x, cam.y, cam.z);
        });
    }

    /** Step 2 of a tick: the pre-physics event once, then each level's sub-levels move by their velocity and spin. */
    public static void physicsTick(Iterable<ServerLevel> levels) {
        NeoForge.EVENT_BUS.post(new ForgeSablePrePhysicsTickEvent());
        for (ServerLevel level : levels) {
            ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
            for (SubLevel sub : container.getAllSubLevels()) ((ServerSubLevel) sub).physicsTick();
        }
    }

    /** After a tick: each dimension's client level gets the server's sub-levels (new tick pose; the last one kept). */
    public static void syncClient(MinecraftServer server) {
        for (ServerLevel level : server.getAllLevels()) {
            ClientLevel client = ClientWorldLoader.getWorld(level.dimension());
            if (client == null) continue;
            ServerSubLevelContainer from = SubLevelContainer.getContainer(level);
            ClientSubLevelContainer to = SubLevelContainer.getContainer(client);
            to.sync(from.getAllSubLevels());
        }
    }

    /**
     * `sublevel x1 y1 z1 x2 y2 z2 [vx vy vz [spin]] [dimension]`: a sub-level over the blocks from a to b (inclusive),
     * its pose at the box centre, its blocks captured (the world's blocks stay). Velocity in blocks/tick, spin in
     * degrees/tick about the vertical axis.
     */
    public static ServerSubLevel assembleSubLevel(ServerLevel level, BlockPos a, BlockPos b, Vec3 velocity,
                                                  double spinDegreesPerTick) {
        BlockPos min = new BlockPos(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()));
        int sx = Math.abs(a.getX() - b.getX()) + 1;
        int sy = Math.abs(a.getY() - b.getY()) + 1;
        int sz = Math.abs(a.getZ() - b.getZ()) + 1;
        Pose3d pose = new Pose3d();
        pose.position().set(min.getX() + sx / 2.0, min.getY() + sy / 2.0, min.getZ() + sz / 2.0);
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        ServerSubLevel sub = (ServerSubLevel) container.allocateNewSubLevel(pose);
        Map<BlockPos, BlockState> captured = new LinkedHashMap<>();
        forEachInBox(sx, sy, sz, p -> captured.put(p, level.getBlockState(min.offset(p.getX(), p.getY(), p.getZ()))));
        sub.getPlot().fill(sx, sy, sz, captured);
        sub.latestLinearVelocity.set(velocity.x, velocity.y, velocity.z);
        sub.latestAngularVelocity.set(0, Math.toRadians(spinDegreesPerTick), 0);
        return sub;
    }

    /** `remove <uuid>` for a sub-level: takes it apart; false if no level has it. */
    public static boolean removeSubLevel(MinecraftServer server, UUID id) {
        for (ServerLevel level : server.getAllLevels()) {
            ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
            for (SubLevel sub : container.getAllSubLevels()) {
                if (sub.getUniqueId().equals(id)) {
                    ServerSubLevel s = (ServerSubLevel) sub;
                    container.removeSubLevel(s.getPlot().plotPos.x, s.getPlot().plotPos.z, SubLevelRemovalReason.REMOVED);
                    return true;
                }
            }
        }
        return false;
    }

    /** `portal x y z <dim> dx dy dz [facing]`: a plain 2x3 portal centred at pos, its front towards facing. */
    public static Portal spawnPortal(ServerLevel level, Vec3 pos, ResourceKey<Level> destDim, Vec3 dest, Direction facing) {
        Vec3 normal = new Vec3(facing.getStepX(), facing.getStepY(), facing.getStepZ());
        Vec3 axisH = facing.getStepY() == 0 ? new Vec3(0, 1, 0) : new Vec3(0, 0, -1);
        Vec3 axisW = axisH.cross(normal);
        Portal portal = new Portal(Portal.ENTITY_TYPE, level);
        portal.setOriginPos(pos);
        portal.setOrientationAndSize(axisW, axisH, 2.0, 3.0);
        portal.setDestinationDimension(destDim);
        portal.setDestination(dest);
        level.addFreshEntity(portal);
        return portal;
    }

    /**
     * `contraption x y z sx sy sz [vx vy vz [spin]]`: a contraption of sx*sy*sz blocks with its anchor at the
     * block's corner (the world's block where there is one, planks elsewhere). Motion in blocks/tick, spin in
     * degrees/tick. Joining the level posts EntityJoinLevelEvent.
     */
    public static AbstractContraptionEntity assembleContraption(ServerLevel level, BlockPos anchor, int sx, int sy, int sz,
                                                                Vec3 motion, float spinDegreesPerTick) {
        Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        forEachInBox(sx, sy, sz, p -> {
            BlockState s = level.getBlockState(anchor.offset(p.getX(), p.getY(), p.getZ()));
            blocks.put(p, s.isAir() ? Blocks.OAK_PLANKS.defaultBlockState() : s);
        });
        OrientedContraptionEntity entity = new OrientedContraptionEntity(OrientedContraptionEntity.ENTITY_TYPE, level);
        entity.setContraption(new Contraption(blocks));
        entity.setPos(new Vec3(anchor.getX(), anchor.getY(), anchor.getZ()));
        entity.setDeltaMovement(motion);
        entity.setSpin(spinDegreesPerTick);
        level.addFreshEntity(entity);
        return entity;
    }

    /** `glue x y z`: a glue entity over that block. */
    public static SuperGlueEntity placeGlue(ServerLevel level, BlockPos pos) {
        SuperGlueEntity glue = new SuperGlueEntity(SuperGlueEntity.ENTITY_TYPE, level);
        glue.setBox(new AABB(pos));
        level.addFreshEntity(glue);
        return glue;
    }

    /** `list`: per level, a line per portal (origin, axes, size, destination), sub-level (pose, velocities, box) and contraption. */
    public static List<String> list(MinecraftServer server) {
        List<String> out = new ArrayList<>();
        for (ServerLevel level : server.getAllLevels()) {
            String dim = level.dimension().location() + " ";
            for (Entity e : level.getAllEntities()) {
                if (e instanceof Portal p) {
                    out.add(dim + String.format("portal %s origin %s W %s H %s %.1fx%.1f -> %s %s%s", p.getUUID(),
                        fmt(p.position()), fmt(p.getAxisW()), fmt(p.getAxisH()), p.getWidth(), p.getHeight(),
                        p.getDestDim().location(), fmt(p.getDestPos()),
                        p.getRotation() == null ? "" : " rot " + p.getRotation()));
                } else if (e instanceof AbstractContraptionEntity c) {
                    out.add(dim + String.format("contraption %s anchor %s yaw %.1f motion %s spin %.2f blocks %d",
                        c.getUUID(), fmt(c.getAnchorVec()), c.getYaw(1.0f), fmt(c.getDeltaMovement()), c.getSpin(),
                        c.getContraption().getBlocks().size()));
                }
            }
            ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
            for (SubLevel sub : container.getAllSubLevels()) {
                ServerSubLevel s = (ServerSubLevel) sub;
                out.add(dim + String.format("sublevel %s %s vel (%.4g, %.4g, %.4g) spin (%.4g, %.4g, %.4g) box %s"
                    + " blocks %d%s", s.getUniqueId(), s.logicalPose(), s.latestLinearVelocity.x,
                    s.latestLinearVelocity.y, s.latestLinearVelocity.z, s.latestAngularVelocity.x,
                    s.latestAngularVelocity.y, s.latestAngularVelocity.z, s.boundingBox(), s.getPlot().getBlocks().size(),
                    s.getSplitFrom() == null ? "" : " split from " + s.getSplitFrom()));
            }
        }
        return out;
    }

    /** `use` / `attack` on the client: with the portal wand in the main hand, the wand takes the click. */
    public static boolean clientClick(boolean attack) {
        if (!holdingPortalWand()) return false;
        if (attack) {
            ClientPortalWandPortalCreation.onLeftClick();
        } else {
            ClientPortalWandPortalCreation.onRightClick();
        }
        return true;
    }

    /** When the client joins: the portals mod's incompatibility warnings go to chat. */
    public static void clientJoined() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return;
        for (MutableComponent line : IPModInfoChecking.getSevereIncompatWarningText()) {
            player.displayClientMessage(line, false);
        }
    }

    /** Each frame: Flywheel is asked about every loaded client level; returns how many it visualises. */
    public static int flywheelFrame() {
        int n = 0;
        for (ClientLevel level : ClientWorldLoader.getClientWorlds()) {
            if (VisualizationManagerImpl.supportsVisualization(level)) n++;
        }
        return n;
    }

    private static boolean holdingPortalWand() {
        LocalPlayer player = Minecraft.getInstance().player;
        return player != null && PortalWandItem.instance != null && player.getMainHandItem().is(PortalWandItem.instance);
    }

    private static void forEachInBox(int sx, int sy, int sz, java.util.function.Consumer<BlockPos> action) {
        for (int x = 0; x < sx; x++) {
            for (int y = 0; y < sy; y++) {
                for (int z = 0; z < sz; z++) action.accept(new BlockPos(x, y, z));
            }
        }
    }

    private static String fmt(Vec3 v) {
        return String.format("(%.2f, %.2f, %.2f)", v.x, v.y, v.z);
    }
}
