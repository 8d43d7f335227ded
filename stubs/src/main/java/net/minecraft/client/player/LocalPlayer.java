// Stand-in for Minecraft (LocalPlayer): the client's player, a copy of the server player, with its connection and a real look-ray pick.
package net.minecraft.client.player;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class LocalPlayer extends Player {
    public final ClientPacketListener connection;

    public LocalPlayer(ClientLevel level, ClientPacketListener connection, String name) {
        super(EntityType.PLAYER, level, name);
        this.connection = connection;
    }

    /**
     * The nearest block, sub-level block or entity box on the look ray within {@code distance}; otherwise
     * a miss at the ray's end. Fluids are not modelled, so {@code hitFluids} changes nothing.
     */
    public HitResult pick(double distance, float partialTick, boolean hitFluids) {
        Vec3 eye = getEyePosition(partialTick);
        Vec3 look = getViewVector(partialTick);
        Vec3 end = eye.add(look.scale(distance));
        HitResult best = BlockHitResult.miss(end, Direction.getNearest(-look.x, -look.y, -look.z), BlockPos.containing(end));
        double bestSq = Double.POSITIVE_INFINITY;
        for (Map.Entry<BlockPos, BlockState> block : level().getBlocks().entrySet()) {
            Optional<Vec3> hit = new AABB(block.getKey()).clip(eye, end);
            if (hit.isEmpty() || hit.get().distanceToSqr(eye) >= bestSq) continue;
            Vec3 fromCentre = hit.get().subtract(block.getKey().getCenter());
            best = new BlockHitResult(hit.get(), Direction.getNearest(fromCentre.x, fromCentre.y, fromCentre.z),
                    block.getKey(), false);
            bestSq = hit.get().distanceToSqr(eye);
        }
        // Sub-level blocks are tested in the sub-level's own frame, at this frame's pose.
        ClientSubLevelContainer subLevels = SubLevelContainer.getContainer(level());
        for (ClientSubLevel sub : subLevels.getAllSubLevels()) {
            Pose3dc pose = sub.renderPose(partialTick);
            BoundingBox3dc bounds = sub.localBounds();
            Vec3 localEye = pose.transformPositionInverse(eye);
            Vec3 localEnd = pose.transformPositionInverse(end);
            for (BlockPos p : plotBlocks(sub.getUniqueId()).keySet()) {
                Vec3 min = new Vec3(bounds.minX() + p.getX(), bounds.minY() + p.getY(), bounds.minZ() + p.getZ());
                Optional<Vec3> hit = new AABB(min, min.add(1, 1, 1)).clip(localEye, localEnd);
                if (hit.isEmpty() || hit.get().distanceToSqr(localEye) >= bestSq) continue;
                Vec3 fromCentre = hit.get().subtract(min.add(0.5, 0.5, 0.5));
                Direction localFace = Direction.getNearest(fromCentre.x, fromCentre.y, fromCentre.z);
                Vec3 face = pose.transformNormal(new Vec3(localFace.getStepX(), localFace.getStepY(), localFace.getStepZ()));
                // Nudged a hair into the block, so rounding through the pose keeps the point on the block's side.
                Vec3 at = pose.transformPosition(hit.get()).subtract(face.scale(1e-6));
                best = new BlockHitResult(at, Direction.getNearest(face.x, face.y, face.z), BlockPos.containing(at), false);
                bestSq = hit.get().distanceToSqr(localEye);
            }
        }
        for (Entity e : level().getEntities(this, new AABB(eye, end).inflate(1.0))) {
            Optional<Vec3> hit = e.getBoundingBox().clip(eye, end);
            if (hit.isEmpty() || hit.get().distanceToSqr(eye) >= bestSq) continue;
            best = new EntityHitResult(e, hit.get());
            bestSq = hit.get().distanceToSqr(eye);
        }
        return best;
    }

    /** A sub-level's blocks by plot position, read from the server's sub-level (the client sees the same world). */
    private Map<BlockPos, BlockState> plotBlocks(UUID subLevelId) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(
                ServerLifecycleHooks.getCurrentServer().getLevel(level().dimension()));
        for (SubLevel sub : container.getAllSubLevels()) {
            if (sub.getUniqueId().equals(subLevelId)) return ((ServerSubLevel) sub).getPlot().getBlocks();
        }
        return Map.of();
    }
}
