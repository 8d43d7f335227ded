package com.selsarex.command;

import com.selsarex.carrier.PortalCarrierTracker;
import com.selsarex.config.BridgeConfig;
import com.selsarex.contraption.ContraptionAttachment;
import com.selsarex.network.BridgeNetworking;
import com.selsarex.sable.SableAttachment;
import com.selsarex.sable.SableImpulseQueue;
import com.selsarex.sable.SableSavedData;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.DimensionArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import qouteall.imm_ptl.core.portal.Portal;

/**
 * Debug helpers for iplsable-bridge.
 *
 * <ul>
 *   <li>{@code /iplsable portal-on-airship <destDim> <destPos>} — standing on a
 *       sub-level, spawn a new {@link Portal} aligned to the ship's orientation and
 *       immediately attach it via {@link SableAttachment}. Exercises Phase 3.</li>
 *   <li>{@code /iplsable status} — prints the current attachment snapshot.</li>
 *   <li>{@code /iplsable detach <portalUUID>} — unattaches a portal by UUID.</li>
 * </ul>
 */
public final class IPLSableCommand {

	private static final Logger LOG = LoggerFactory.getLogger("iplsable-bridge-cmd");

	public static void register() {
		NeoForge.EVENT_BUS.addListener(IPLSableCommand::onRegisterCommands);
		// Regenerate history is per-source-portal, memory-only. Cleared on server start.
		NeoForge.EVENT_BUS.addListener((ServerStartedEvent ev) -> {
			// Clearing on server start makes regenerate history last only for one server run, even
			// when a single process starts several servers.
			regenerateHistory.clear();
			LOG.debug("[BRIDGE-CMD] regenerate history cleared on server start");
		});
		// Clear flick sticky bindings on logout so they don't hang around forever.
		NeoForge.EVENT_BUS.addListener(
			(PlayerEvent.PlayerLoggedOutEvent ev) -> {
				// Dropping the binding on logout means a rejoining operator must aim at a
				// sub-level again.
				if (ev.getEntity() != null) {
					flickBindings.remove(ev.getEntity().getUUID());
				}
			}
		);
		LOG.info("[BRIDGE-CMD] /iplsable command registered");
	}

	// ====================================================================
	// -- /iplsable regenerate history ------------------------------------
	// ====================================================================
	//
	// Per-source-portal tracking, memory-only. Keyed by the source portal UUID —
	// since /iplsable regenerate operates on the SOURCE side of a solo portal, the
	// same key persists across repeated attempts. Cleared on server start.
	//
	// Logging rule:
	//   - First attempt: always log.
	//   - Later attempt with a DIFFERENT outcome (biway flag or carrier note changed): log.
	//   - Later attempt with the SAME outcome: no log file write, only a short chat notice.
	//   - Once MAX_FAILED_LOGS attempts have been logged and the latest is still solo,
	//     the source is silenced for the rest of the session.

	private static final int MAX_FAILED_LOGS = 3;

	private static final class RegenerateRecord {
		int     attemptCount        = 0;
		int     loggedCount         = 0;  // attempts whose summary was written to log file
		Boolean lastBidirectional   = null;
		String  lastCarrierAttachment = null;
		boolean stoppedTracking     = false;
	}

	private static final Map<UUID, RegenerateRecord> regenerateHistory = new HashMap<>();

	// ====================================================================
	// -- command tree ----------------------------------------------------
	// ====================================================================

	private static void onRegisterCommands(RegisterCommandsEvent event) {
		CommandDispatcher<CommandSourceStack> d = event.getDispatcher();

		// Top-level /flick-silent takes no arguments and always flicks with multiplier 1 and no
		// height boost.
		d.register(Commands.literal("flick-silent")
			.requires(s -> s.hasPermission(2))
			.executes(ctx -> doFlick(ctx, 1.0, 0.0, true))
		);

		d.register(Commands.literal("flick")
			.requires(s -> s.hasPermission(2))
			.executes(ctx -> doFlick(ctx, 1.0, 0.0, false))
			.then(Commands.argument("multiplier", DoubleArgumentType.doubleArg(0.0))
				.executes(ctx -> doFlick(ctx, DoubleArgumentType.getDouble(ctx, "multiplier"), 0.0, false))
				.then(Commands.argument("height", DoubleArgumentType.doubleArg())
					.executes(ctx -> doFlick(
						ctx,
						DoubleArgumentType.getDouble(ctx, "multiplier"),
						DoubleArgumentType.getDouble(ctx, "height"),
						false
					))
				)
			)
		);

		// Permission level 2 on the root node covers every subcommand below it.
		d.register(Commands.literal("iplsable")
			.requires(s -> s.hasPermission(2))
			.then(Commands.literal("portal-on-airship")
				.then(Commands.argument("destDim", DimensionArgument.dimension())
					.then(Commands.argument("destPos", Vec3Argument.vec3())
						.executes(IPLSableCommand::executePlace))))
			.then(Commands.literal("status")
				.executes(IPLSableCommand::executeStatus))
			.then(Commands.literal("detach")
				.then(Commands.argument("portalUUID", StringArgumentType.string())
					.executes(IPLSableCommand::executeDetach)))
			.then(Commands.literal("create-on-surface")
				.then(Commands.argument("destDim", DimensionArgument.dimension())
					.then(Commands.argument("destPos", Vec3Argument.vec3())
						.executes(IPLSableCommand::executeCreateOnSurface))))
			.then(Commands.literal("flick")
				.executes(ctx -> doFlick(ctx, 1.0, 0.0, false))
				.then(Commands.argument("multiplier", DoubleArgumentType.doubleArg(0.0))
					.executes(ctx -> doFlick(ctx, DoubleArgumentType.getDouble(ctx, "multiplier"), 0.0, false))
					.then(Commands.argument("height", DoubleArgumentType.doubleArg())
						.executes(ctx -> doFlick(
							ctx,
							DoubleArgumentType.getDouble(ctx, "multiplier"),
							DoubleArgumentType.getDouble(ctx, "height"),
							false
						))
					)
				)
			)
			.then(Commands.literal("debug-pose")
				.executes(IPLSableCommand::executeDebugPoseLooked)  // no-arg: raycast from player
				.then(Commands.argument("portalUUID", StringArgumentType.string())
					.suggests(IPLSableCommand::suggestPairNames)
					.executes(IPLSableCommand::executeDebugPose)))
			.then(Commands.literal("lookup-pair")
				.then(Commands.argument("name", StringArgumentType.string())
					.suggests(IPLSableCommand::suggestPairNames)
					.executes(IPLSableCommand::executeLookupPair)))
			.then(Commands.literal("flick-target")
				.executes(IPLSableCommand::executeFlickTarget))
			.then(Commands.literal("flick-clear")
				.executes(IPLSableCommand::executeFlickClear))
			.then(Commands.literal("list-pairs")
				.executes(IPLSableCommand::executeListPairs))
			.then(Commands.literal("detach-pair")
				.then(Commands.argument("name", StringArgumentType.string())
					.suggests(IPLSableCommand::suggestPairNames)
					.executes(IPLSableCommand::executeDetachPair)))
			.then(Commands.literal("summary")
				.executes(IPLSableCommand::executeSummary))
			.then(Commands.literal("list-portals")
				.then(Commands.argument("category", StringArgumentType.word())
					.executes(IPLSableCommand::executeListPortals)))
			.then(Commands.literal("regenerate")
				.then(Commands.argument("target", StringArgumentType.string())
					.suggests(IPLSableCommand::suggestPairNames)
					.executes(IPLSableCommand::executeRegenerate)))
			.then(Commands.literal("link")
				.then(Commands.argument("portalA", StringArgumentType.string())
					.then(Commands.argument("portalB", StringArgumentType.string())
						.executes(IPLSableCommand::executeLink))))
			.then(Commands.literal("setDefaults")
				.executes(IPLSableCommand::executeSetDefaults))
			.then(Commands.literal("config")
				.then(Commands.literal("list")
					.executes(IPLSableCommand::executeConfigList))
				.then(Commands.literal("get")
					.then(Commands.argument("key", StringArgumentType.string())
						.suggests(IPLSableCommand::suggestConfigKeys)
						.executes(IPLSableCommand::executeConfigGet)))
				.then(Commands.literal("set")
					.then(Commands.argument("key", StringArgumentType.string())
						.suggests(IPLSableCommand::suggestConfigKeys)
						.then(Commands.argument("value", StringArgumentType.greedyString())
							.executes(IPLSableCommand::executeConfigSet))))
				.then(Commands.literal("reset")
					.then(Commands.argument("key", StringArgumentType.string())
						.suggests(IPLSableCommand::suggestConfigKeys)
						.executes(IPLSableCommand::executeConfigReset))))
			.then(Commands.literal("portal-on-contraption")
				.then(Commands.argument("destDim", DimensionArgument.dimension())
					.then(Commands.argument("destPos", Vec3Argument.vec3())
						.executes(IPLSableCommand::executePlaceOnContraption))))
		);
	}

	// ====================================================================
	// -- /iplsable portal-on-contraption ------------------------------------
	// ====================================================================

	private static int executePlaceOnContraption(com.mojang.brigadier.context.CommandContext<CommandSourceStack> ctx)
			throws com.mojang.brigadier.exceptions.CommandSyntaxException {
		try {
			return executePlaceOnContraptionInner(ctx);
		} catch (com.mojang.brigadier.exceptions.CommandSyntaxException cse) {
			throw cse;
		} catch (Throwable t) {
			LOG.error("[BRIDGE-CMD] /iplsable portal-on-contraption crashed", t);
			ctx.getSource().sendFailure(Component.literal(
				"portal-on-contraption crashed: " + t.getClass().getSimpleName()
				+ ": " + t.getMessage() + " (full trace in server log)"));
			return 0;
		}
	}

	private static int executePlaceOnContraptionInner(
			com.mojang.brigadier.context.CommandContext<CommandSourceStack> ctx)
			throws com.mojang.brigadier.exceptions.CommandSyntaxException {
		// Without this flag the contraption attachment is skipped entirely and nothing is spawned.
		if (!ContraptionAttachment.ENABLED) {
			ctx.getSource().sendFailure(Component.literal(
				"Phase 6 is off. Add -Dselsarex.phase6.contraptions=true to the JVM args."));
			return 0;
		}
		ServerPlayer player = ctx.getSource().getPlayerOrException();
		ServerLevel level = player.serverLevel();

		ResourceKey<Level> destKey = DimensionArgument.getDimension(ctx, "destDim").dimension();
		Vec3 destPos = Vec3Argument.getVec3(ctx, "destPos");

		// Sanity-check BEFORE entity math — NaN/Inf in destPos would carry into the portal.
		if (!Double.isFinite(destPos.x) || !Double.isFinite(destPos.y) || !Double.isFinite(destPos.z)) {
			ctx.getSource().sendFailure(Component.literal(
				"destPos has non-finite component: " + destPos));
			return 0;
		}
		// Y window for the destination. Keep this generous.
		if (destPos.y < -2048 || destPos.y > 2048) {
			ctx.getSource().sendFailure(Component.literal(
				"destPos.y is out of range (" + destPos.y + "); must be between -2048 and 2048"));
			return 0;
		}

		// Ray-cast from eye along look direction; find nearest Create contraption along ray.
		Vec3 eye = player.getEyePosition();
		Vec3 look = player.getLookAngle();
		double range = 32.0;

		com.simibubi.create.content.contraptions.AbstractContraptionEntity hit = null;
		double bestT = Double.POSITIVE_INFINITY;
		Vec3 bestHit = null;
		// Scans every entity in the level and keeps the contraption box the ray enters nearest to
		// the eye, within 32 blocks.
		for (net.minecraft.world.entity.Entity e : level.getAllEntities()) {
			if (!(e instanceof com.simibubi.create.content.contraptions.AbstractContraptionEntity c)) continue;
			var bb = c.getBoundingBox();
			var clip = bb.clip(eye, eye.add(look.scale(range)));
			if (clip.isEmpty()) continue;
			double t = clip.get().subtract(eye).length();
			if (t < bestT) {
				bestT = t;
				hit = c;
				bestHit = clip.get();
			}
		}
		if (hit == null) {
			ctx.getSource().sendFailure(Component.literal(
				"No Create contraption in line of sight (within " + (int) range + " blocks)."));
			return 0;
		}

		// Spawn slightly in front of the hit point, back along the look ray.
		Vec3 spawnPos = bestHit.add(look.scale(-0.05));

		// Height axis follows the contraption's rotated +Y.
		Vec3 up;
		try {
			// A partial tick of 1.0 uses the contraption's current rotation. Any failure or a
			// degenerate result falls back to world +Y.
			up = hit.applyRotation(new Vec3(0, 1, 0), 1.0f).normalize();
		} catch (Throwable t) {
			up = new Vec3(0, 1, 0);
		}
		if (!Double.isFinite(up.x) || up.lengthSqr() < 1e-6) {
			up = new Vec3(0, 1, 0);
		}
		Vec3 axisHRaw = up;
		Vec3 crossW = look.cross(axisHRaw);
		Vec3 axisWUnit;
		// look × up vanishes when looking along the up axis, so the contraption's rotated +X is
		// used as the width instead.
		if (crossW.lengthSqr() < 1e-6) {
			// Looking along the up axis: use the contraption's rotated +X as width.
			try {
				axisWUnit = hit.applyRotation(new Vec3(1, 0, 0), 1.0f).normalize();
			} catch (Throwable t) {
				axisWUnit = new Vec3(1, 0, 0);
			}
		} else {
			axisWUnit = crossW.normalize();
		}
		// Remove the width component from the height axis so both stay orthogonal.
		Vec3 axisHUnit =
			axisHRaw.subtract(axisWUnit.scale(axisHRaw.dot(axisWUnit))).normalize();

		Portal portal = new Portal(Portal.ENTITY_TYPE, level);
		portal.setPos(spawnPos.x, spawnPos.y, spawnPos.z);
		portal.setDestinationDimension(destKey);
		portal.setDestination(destPos);
		portal.setOrientationAndSize(axisWUnit, axisHUnit, 2.0, 3.0);
		level.addFreshEntity(portal);

		// Phase 6 attach: bypasses the Phase 3 glue-BFS gate entirely.
		com.simibubi.create.content.contraptions.AbstractContraptionEntity finalHit = hit;
		boolean attached = ContraptionAttachment.attachManually(portal, finalHit);
		if (!attached) {
			ctx.getSource().sendFailure(Component.literal(
				"Portal spawned but Phase 6 attach failed. Portal will sit static."));
			return 0;
		}

		ctx.getSource().sendSuccess(() -> Component.literal(
			"Placed portal on contraption " + finalHit.getUUID()
			+ " at " + String.format("(%.1f, %.1f, %.1f)", spawnPos.x, spawnPos.y, spawnPos.z)
			+ " -> " + destKey.location() + " " + destPos),
			true);
		return 1;
	}

	// ====================================================================
	// -- /iplsable summary ----------------------------------------------------
	// ====================================================================
	//
	// Compact holistic view: one clickable row per carrier type with portal,
	// pair and host counts.
	private static int executeSummary(
			com.mojang.brigadier.context.CommandContext<CommandSourceStack> ctx) {
		CommandSourceStack src = ctx.getSource();
		PortalSnapshot snap = collectAllPortals(src.getServer());
		// Auto-purge: every portal flagged SOLO in this snapshot is discarded.
		// No-op when there are no solos.
		int purged = purgeSoloPortals(src.getServer(), snap);
		if (purged > 0) {
			// Re-collecting after a purge makes the counts show only the portals that remain.
			snap = collectAllPortals(src.getServer());  // re-snap so the view reflects the purge
		}

		src.sendSystemMessage(Component.literal("--- ATTACHMENTS ---")
			.withStyle(ChatFormatting.GRAY));
		sendCategoryRow(src, snap, "Mainline(MC):       ",
			PortalCarrierTracker.CarrierType.MAIN, "blocks            ", "main");
		sendCategoryRow(src, snap, "Sublevel(Sable):    ",
			PortalCarrierTracker.CarrierType.SUBLEVEL, "sub-levels   ", "sublevel");
		sendCategoryRow(src, snap, "Create Contraption: ",
			PortalCarrierTracker.CarrierType.CONTRAPTION, "contraptions", "contraption");
		sendCategoryRow(src, snap, "Independent:        ",
			PortalCarrierTracker.CarrierType.INDEPENDENT, "Independent ", "independent");

		if (snap.unnamed > 0) {
			src.sendSystemMessage(Component.literal("  Unnamed (legacy): " + snap.unnamed)
				.withStyle(ChatFormatting.DARK_GRAY));
		}
		// Returns the portal count after any purge.
		return snap.total();
	}

	// ====================================================================
	// -- Portal snapshot collection -------------------------------------------
	// ====================================================================

	/** One-stop view of every Portal entity in the server + its category info. */
	private static final class PortalInfo {
		final UUID uuid;
		final PortalCarrierTracker.CarrierType carrier;
		final String pairName;        // null if unnamed (legacy attachment)
		final int pairSuffix;         // 0 if not named, 1 = side-A, 2 = side-B
		final UUID partnerUuid;       // null if independent / orphaned
		final UUID hostId;            // host entity (sable subId or contraption UUID), null for independents
		final String dim;             // dimension id, "namespace:path"
		final Vec3 worldPos;
		/** True if no other Portal entity within 2 blocks of this one's destination points back at it. */
		boolean isSolo = false;

		PortalInfo(UUID uuid,
		           PortalCarrierTracker.CarrierType carrier,
		           String pairName, int pairSuffix,
		           UUID partnerUuid, UUID hostId,
		           String dim,
		           Vec3 worldPos) {
			this.uuid = uuid;
			this.carrier = carrier;
			this.pairName = pairName;
			this.pairSuffix = pairSuffix;
			this.partnerUuid = partnerUuid;
			this.hostId = hostId;
			this.dim = dim;
			this.worldPos = worldPos;
		}

		boolean isUnnamed() { return pairName == null; }

		/** "A", "B", or "-" for the display token. */
		String sideTag() {
			return pairSuffix == 1 ? "A" : pairSuffix == 2 ? "B" : "-";
		}

		/** Returned as e.g. "mob#1[A][S]" or "(unnamed abc12345)[S]" or "mob#2[B][S][SOLO]". */
		String displayToken() {
			// The first 8 characters of the UUID string are the first hex group.
			String body = isUnnamed()
				? "(unnamed " + uuid.toString().substring(0, 8) + ")[" + carrier.tag + "]"
				: pairName + "#" + pairSuffix + "[" + sideTag() + "][" + carrier.tag + "]";
			return isSolo ? body + "[SOLO]" : body;
		}
	}

	/** Snapshot of all active portals, pre-bucketed for fast scope queries. */
	private static final class PortalSnapshot {
		final Map<UUID, PortalInfo> byUuid = new HashMap<>();
		final EnumMap<PortalCarrierTracker.CarrierType, List<PortalInfo>> byCarrier
			= new EnumMap<>(PortalCarrierTracker.CarrierType.class);
		int unnamed          = 0;  // legacy attachment records with no pair name
		int orphans          = 0;  // Sable records whose returnPortalId has no Sable record

		PortalSnapshot() {
			for (var t : PortalCarrierTracker.CarrierType.values())
				byCarrier.put(t, new ArrayList<PortalInfo>());
		}

		int total() { return byUuid.size(); }

		/** Unique pair-name keys within one carrier. */
		java.util.Set<String> pairsIn(PortalCarrierTracker.CarrierType t) {
			java.util.Set<String> out = new java.util.HashSet<>();
			for (PortalInfo pi : byCarrier.get(t))
				if (pi.pairName != null) out.add(pi.pairName);
			return out;
		}

		/** Unique host IDs within one carrier (for "host count" display). */
		java.util.Set<Object> hostsIn(PortalCarrierTracker.CarrierType t) {
			java.util.Set<Object> out = new java.util.HashSet<>();
			for (PortalInfo pi : byCarrier.get(t))
				if (pi.hostId != null) out.add(pi.hostId);
				else                   out.add(pi.uuid);  // no host: each portal alone
			return out;
		}
	}

	private static PortalSnapshot collectAllPortals(MinecraftServer server) {
		PortalSnapshot snap = new PortalSnapshot();
		Map<UUID, SableAttachment.Attachment>     sAtt = SableAttachment.attachedSnapshot();
		Map<UUID, ContraptionAttachment.Attachment> cAtt = ContraptionAttachment.attachedSnapshot();

		// 1. Collect every active Portal entity across every loaded level.
		for (ServerLevel level : server.getAllLevels()) {
			for (net.minecraft.world.entity.Entity e : level.getAllEntities()) {
				if (!(e instanceof Portal p)) continue;
				UUID portalId = p.getUUID();

				// Carrier from the tracker; classify on the spot if it has no entry.
				PortalCarrierTracker.CarrierType carrier = PortalCarrierTracker.getType(portalId);
				// An untracked portal is classified on the spot; if classifying throws, it is
				// counted as MAIN.
				if (carrier == null) {
					try {
						carrier = PortalCarrierTracker.classify(p);
					} catch (Throwable ignored) {
						carrier = PortalCarrierTracker.CarrierType.MAIN;
					}
				}

				// Pair identity via attachment records.
				String pairName = null;
				int pairSuffix  = 0;
				UUID partner    = null;
				UUID host       = null;

				SableAttachment.Attachment sa = sAtt.get(portalId);
				if (sa != null) {
					pairName   = sa.pairName;
					pairSuffix = sa.pairSuffix;
					partner    = sa.returnPortalId;
					host       = sa.subId;
					// Unnamed counts only portals that have an attachment record. Plain portals
					// without a record are not counted.
					if (pairName == null) snap.unnamed++;
					// Orphans are only counted for Sable records, where the partner UUID has no
					// Sable record of its own.
					if (partner != null && !sAtt.containsKey(partner)) snap.orphans++;
				} else {
					// Contraption records are consulted only when there is no Sable record for the
					// portal.
					ContraptionAttachment.Attachment ca = cAtt.get(portalId);
					if (ca != null) {
						pairName   = ca.pairName;
						pairSuffix = ca.pairSuffix;
						partner    = ca.returnPortalId;
						host       = ca.contraptionEntityId;
						if (pairName == null) snap.unnamed++;
					}
					// else: no attachment record.
				}

				PortalInfo info = new PortalInfo(
					portalId, carrier, pairName, pairSuffix,
					partner, host,
					level.dimension().location().toString(),
					p.position()
				);
				snap.byUuid.put(portalId, info);
			}
		}

		// 2. Single pass: build a spatial index of every portal in every level, keyed by
		//    dimension + floored block coordinates, so a destination probe only visits
		//    the 125 cells around the destination.
		Map<String, List<Portal>> portalsByCell = new HashMap<>();
		// UUID -> entity reference so we can quickly fetch each portal's own destPos below.
		Map<UUID, Portal> portalsByUuid = new HashMap<>();

		for (ServerLevel level : server.getAllLevels()) {
			String dimStr = level.dimension().location().toString();
			for (net.minecraft.world.entity.Entity e : level.getAllEntities()) {
				if (!(e instanceof Portal p)) continue;
				Vec3 pos = p.position();
				// Cell key is dimension plus floored block coordinates. Math.floor matters for
				// negatives: x=-0.3 gives -1, where an (int) cast would give 0. Example: (-0.3,
				// 64.9, 10.0) in the overworld gives "minecraft:overworld:-1,64,10".
				String cell = dimStr + ":"
					+ (int) Math.floor(pos.x) + ","
					+ (int) Math.floor(pos.y) + ","
					+ (int) Math.floor(pos.z);
				portalsByCell.computeIfAbsent(cell, k -> new ArrayList<>()).add(p);
				portalsByUuid.put(p.getUUID(), p);
			}
		}

		// 3. For each portal in the snapshot, decide solo-vs-biway by looking at its
		//    destination -- if another Portal entity there points back, the portal
		//    is re-entrant (door can be used in both directions). Otherwise solo.
		for (PortalInfo info : snap.byUuid.values()) {
			var p = portalsByUuid.get(info.uuid);
			// Both passes walk the same loaded levels, so a miss here means the entity set changed
			// between them. Such a portal is treated as solo.
			if (p == null) { info.isSolo = true; continue; } // shouldn't happen
			ResourceKey<Level> destDim;
			Vec3 destPos;
			try {
				destDim = p.getDestDim();
				destPos = p.getDestPos();
			} catch (Throwable t) {
				info.isSolo = true;
				continue;
			}
			if (destDim == null || destPos == null) { info.isSolo = true; continue; }
			// An unloaded destination chunk hides its portals: the pair can't be judged, so not solo.
			ServerLevel destLevel = server.getLevel(destDim);
			if (destLevel != null && !destLevel.hasChunkAt(net.minecraft.core.BlockPos.containing(destPos))) continue;

			String destDimStr = destDim.location().toString();
			int dx = (int) Math.floor(destPos.x);
			int dy = (int) Math.floor(destPos.y);
			int dz = (int) Math.floor(destPos.z);
			boolean hasReturn = false;
			outer:
			for (int ox = -2; ox <= 2; ox++)
			for (int oy = -2; oy <= 2; oy++)
			for (int oz = -2; oz <= 2; oz++) {
				// Probes the 5x5x5 block cells around the floored destination, which hold every
				// point within the 2-block reach below, so only portals in those 125 cells are
				// candidates.
				String cell = destDimStr + ":" + (dx+ox) + "," + (dy+oy) + "," + (dz+oz);
				List<Portal> bucket = portalsByCell.get(cell);
				if (bucket == null) continue;
				for (Portal other : bucket) {
					if (other == p) continue;
					// 4.0 is 2 blocks squared. A candidate must stand within 2 blocks of this
					// portal's destination.
					if (other.position().distanceToSqr(destPos) > 4.0) continue;
					// Check other actually points back at p (destination chain).
					try {
						ResourceKey<Level> oDim = other.getDestDim();
						Vec3 oPos = other.getDestPos();
						if (oDim == null || oPos == null) continue;
						// The return test needs both: the other portal's destination is in this
						// portal's dimension, and within 2 blocks of this portal's position.
						if (!oDim.equals(p.level().dimension())) continue;
						if (oPos.distanceToSqr(p.position()) > 4.0) continue;
						hasReturn = true;
						break outer;
					} catch (Throwable ignored) {}
				}
			}
			info.isSolo = !hasReturn;
		}

		// 4. Bucket into carriers.
		for (PortalInfo info : snap.byUuid.values()) {
			snap.byCarrier.get(info.carrier).add(info);
		}

		return snap;
	}

	/** Counts how many portals in a snapshot are flagged isSolo. */
	private static int countSolo(PortalSnapshot snap) {
		int c = 0;
		for (PortalInfo pi : snap.byUuid.values()) if (pi.isSolo) c++;
		return c;
	}

	/**
	 * Discard every portal flagged SOLO in the snapshot, searching each loaded level
	 * for the entity. Returns the number of portals discarded.
	 */
	private static int purgeSoloPortals(MinecraftServer server, PortalSnapshot snap) {
		if (server == null || snap == null) return 0;
		// Collect UUIDs first.
		java.util.Set<UUID> soloUuids = new java.util.HashSet<>();
		for (PortalInfo pi : snap.byUuid.values()) {
			if (pi.isSolo) soloUuids.add(pi.uuid);
		}
		if (soloUuids.isEmpty()) return 0;
		int n = 0;
		// Each solo UUID is looked up in every loaded level. The count only rises where the entity
		// is actually found as a Portal.
		for (ServerLevel level : server.getAllLevels()) {
			for (UUID uuid : soloUuids) {
				net.minecraft.world.entity.Entity e = level.getEntity(uuid);
				if (e instanceof Portal) {
					e.discard();
					n++;
				}
			}
		}
		return n;
	}

	/**
	 * Prints one row: label, portal count, pair count and host count.
	 * All three counts are clickable -- each runs
	 * {@code /iplsable list-portals <filter>} which lists the portals of that
	 * carrier grouped into pairs.
	 */
	private static void sendCategoryRow(CommandSourceStack src,
	                                    PortalSnapshot snap,
	                                    String label,
	                                    PortalCarrierTracker.CarrierType ct,
	                                    String pairCountWord,
	                                    String filter) {
		int portalN = snap.byCarrier.get(ct).size();
		int pairN   = snap.pairsIn(ct).size();
		int hostN   = snap.hostsIn(ct).size();
		String cmd  = "/iplsable list-portals " + filter;

		src.sendSystemMessage(
			Component.literal("  " + label).withStyle(ChatFormatting.DARK_GRAY)
				.append(clickableCount(portalN, cmd))
				.append(Component.literal("  |  Pairs: ").withStyle(ChatFormatting.DARK_GRAY))
				.append(clickableCount(pairN,   cmd))
				.append(Component.literal("  |  " + pairCountWord + ": ").withStyle(ChatFormatting.DARK_GRAY))
				.append(clickableCount(hostN,   cmd))
		);
	}

	/** Aqua + underline, clickable, hover tooltip. Reused for every row in the summary. */
	private static Component clickableCount(int n, String cmd) {
		return Component.literal(String.valueOf(n))
			.withStyle(s -> s.withColor(ChatFormatting.AQUA)
				.withUnderlined(true)
				.withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, cmd))
				.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
					Component.literal("Click: " + cmd))));
	}

	// ====================================================================
	// -- /iplsable list-portals <category> ------------------------------------
	// ====================================================================
	//
	// Lists the portals of one category, grouped into pairs (one line per pair):
	//   main / sublevel / contraption / independent -- carrier types
	//   solo                                        -- portals with no
	//                                                  return-pointing portal
	//                                                  at their destination
	private static int executeListPortals(
			com.mojang.brigadier.context.CommandContext<CommandSourceStack> ctx) {
		CommandSourceStack src = ctx.getSource();
		String catArg = StringArgumentType.getString(ctx, "category").toLowerCase().trim();

		boolean soloFilter = catArg.equals("solo") || catArg.equals("unpaired") || catArg.equals("oneway");
		PortalCarrierTracker.CarrierType ct = null;
		if (!soloFilter) {
			switch (catArg) {
				case "m": case "main":
				case "mainline":                 ct = PortalCarrierTracker.CarrierType.MAIN; break;
				case "s": case "sublevel":
				case "sable":                    ct = PortalCarrierTracker.CarrierType.SUBLEVEL; break;
				case "c": case "contraption":
				case "create":                   ct = PortalCarrierTracker.CarrierType.CONTRAPTION; break;
				case "i": case "independent":
				case "stray":                    ct = PortalCarrierTracker.CarrierType.INDEPENDENT; break;
				default:
					src.sendFailure(Component.literal(
						"unknown category '" + catArg + "' \u00e2\u20ac\u201d use main / sublevel / contraption / independent / solo"));
					return 0;
			}
		}

		PortalSnapshot snap = collectAllPortals(src.getServer());

		List<PortalInfo> list;
		if (soloFilter) {
			list = new ArrayList<>();
			for (PortalInfo pi : snap.byUuid.values()) if (pi.isSolo) list.add(pi);
		} else {
			list = snap.byCarrier.get(ct);
		}
		// ct is non-null here because every unknown category has already returned.
		String catLabel = soloFilter ? "SOLO" : ct.tag;

		if (list.isEmpty()) {
			src.sendSystemMessage(Component.literal("--- portals [" + catLabel + "]: none ---")
				.withStyle(ChatFormatting.DARK_GRAY));
			return 0;
		}

		// Group by pair name (unnamed portals become singleton "pairs" keyed by UUID).
		// LinkedHashMap keeps the sorted insertion order.
		Map<String, PortalInfo[]> pairs = new LinkedHashMap<>();
		// Sorting a copy leaves the snapshot's own carrier list in its original order.
		List<PortalInfo> sorted = new ArrayList<>(list);
		sorted.sort((a, b) -> {
			// Named before unnamed, then by name, then by suffix.
			if (a.isUnnamed() != b.isUnnamed()) return a.isUnnamed() ? 1 : -1;
			if (a.pairName != null && b.pairName != null) {
				int cmp = a.pairName.compareTo(b.pairName);
				if (cmp != 0) return cmp;
				return Integer.compare(a.pairSuffix, b.pairSuffix);
			}
			return a.uuid.compareTo(b.uuid);
		});
		for (PortalInfo pi : sorted) {
			// Unnamed portals get a "uuid:" key, which sendPairLine strips back to the raw UUID
			// for its click command.
			String key = pi.pairName != null ? pi.pairName : ("uuid:" + pi.uuid);
			// Side-2 portals go to slot 1 and all others to slot 0, falling back to the free slot.
			// Once both slots are filled, later portals with the same key are not placed, so a
			// group shows at most two.
			PortalInfo[] slots = pairs.computeIfAbsent(key, k -> new PortalInfo[2]);
			int slot = pi.pairSuffix == 2 ? 1 : 0;
			if (slots[slot] == null) slots[slot] = pi;
			else if (slots[1 - slot] == null) slots[1 - slot] = pi;
			else if (slots[0] == null) slots[0] = pi; // overflow safety
		}

		// For single-sided groups, attempt to fill side B via partnerUuid.
		for (Map.Entry<String, PortalInfo[]> e : pairs.entrySet()) {
			PortalInfo[] arr = e.getValue();
			if (arr[0] != null && arr[1] == null && arr[0].partnerUuid != null) {
				PortalInfo b = snap.byUuid.get(arr[0].partnerUuid);
				if (b != null) arr[1] = b;
			}
		}

		src.sendSystemMessage(Component.literal(
			"--- portals [" + catLabel + "] (" + pairs.size() + " pair" + (pairs.size() == 1 ? "" : "s") + ") ---")
			.withStyle(ChatFormatting.DARK_GRAY));

		for (Map.Entry<String, PortalInfo[]> e : pairs.entrySet()) {
			sendPairLine(src, e.getKey(), e.getValue());
		}
		return pairs.size();
	}

	// ====================================================================
	// -- /iplsable regenerate <uuid|pairName> --------------------------------
	// ====================================================================
	//
	// Recovery path for solo portals: force-spawn the partner at this portal's
	// destination, then try to attach it to a carrier there. Accepts either a
	// UUID or a pair name (resolves via existing attachment records).
	//
	// Anti-spam guards:
	//   - Source portal must currently be SOLO (no return-pointing partner).
	//   - Only logs on outcome CHANGE (biway flag or carrier note).
	//   - Source silenced after 3 failed logs for this session.

	private static int executeRegenerate(
			com.mojang.brigadier.context.CommandContext<CommandSourceStack> ctx)
			throws com.mojang.brigadier.exceptions.CommandSyntaxException {
		try {
			return executeRegenerateInner(ctx);
		} catch (com.mojang.brigadier.exceptions.CommandSyntaxException cse) {
			throw cse;
		} catch (Throwable t) {
			LOG.error("[BRIDGE-CMD] /iplsable regenerate crashed", t);
			ctx.getSource().sendFailure(Component.literal(
				"regenerate crashed: " + t.getClass().getSimpleName() + ": "
				+ t.getMessage() + " (full trace in server log)"));
			return 0;
		}
	}

	private static int executeRegenerateInner(
			com.mojang.brigadier.context.CommandContext<CommandSourceStack> ctx)
			throws com.mojang.brigadier.exceptions.CommandSyntaxException {
		CommandSourceStack src = ctx.getSource();
		MinecraftServer server = src.getServer();
		if (server == null) { src.sendFailure(Component.literal("regenerate: no server context")); return 0; }

		String target = StringArgumentType.getString(ctx, "target").trim();

		// 1. Resolve the target to a SOURCE portal UUID.
		UUID sourceUuid;
		String resolvedBy;
		try {
			// A valid UUID is used as-is. Anything else goes through the pair-name lookup, which
			// only returns portals that are currently solo; failing that, a "<Name>-<N>" argument
			// (debug-pose's [regenerate] links) resolves to that side, refused below if not solo.
			sourceUuid = UUID.fromString(target);
			resolvedBy = "uuid";
		} catch (IllegalArgumentException notUuid) {
			sourceUuid = findSoloByPairName(target, server);
			if (sourceUuid == null) sourceUuid = resolvePortalIdByName(target);
			if (sourceUuid == null) {
				src.sendFailure(Component.literal(
					"regenerate: no solo portal found with name '" + target
					+ "' (and not a valid UUID either)"));
				return 0;
			}
			resolvedBy = "name";
		}

		// 2. Find the Portal entity.
		Portal source =
			com.selsarex.util.EntityLookup.findPortal(server, sourceUuid);
		if (source == null) {
			src.sendFailure(Component.literal(
				"regenerate: portal " + sourceUuid + " not found in any loaded level"));
			return 0;
		}
		// Refusing a non-solo source keeps a second return portal from being stacked at a
		// destination that already has one.
		if (!PortalCarrierTracker.isSolo(source, server)) {
			src.sendFailure(Component.literal(
				"regenerate: portal " + shortIdSafe(sourceUuid)
				+ " is not solo \u00e2\u20ac\u201d a return-pointing partner already exists. Refusing to spawn duplicate."));
			return 0;
		}

		// 3. Resolve destination + the attachment record (we need it for partner placement hint).
		ResourceKey<Level> srcDestDim;
		Vec3 srcDestPos;
		try {
			srcDestDim = source.getDestDim();
			srcDestPos = source.getDestPos();
		} catch (Throwable t) {
			src.sendFailure(Component.literal("regenerate: source portal has no destination set"));
			return 0;
		}
		if (srcDestDim == null || srcDestPos == null) {
			src.sendFailure(Component.literal("regenerate: source portal destDim/destPos is null"));
			return 0;
		}

		ServerLevel destWorld = server.getLevel(srcDestDim);
		if (destWorld == null) {
			src.sendFailure(Component.literal(
				"regenerate: destination dim " + srcDestDim.location() + " not loaded"));
			return 0;
		}

		// 4. Pull orientation: prefer the attachment's cached returnPortalAxisW/H.
		//    Fall back to source's axes with W negated.
		SableAttachment.Attachment attS =
			SableAttachment.attachedSnapshot().get(sourceUuid);
		Vec3 caxisW, caxisH;
		// Cached return axes win. Otherwise the partner takes the source's axes with W negated so
		// it faces back. Example: source W (1,0,0), H (0,1,0) gives partner W (-1,0,0), H (0,1,0).
		if (attS != null && attS.returnPortalAxisW != null && attS.returnPortalAxisH != null) {
			caxisW = attS.returnPortalAxisW;
			caxisH = attS.returnPortalAxisH;
		} else {
			try {
				Vec3 sAW =
					((com.selsarex.mixin.PortalAxisAccessor) source).ipl$getAxisW();
				Vec3 sAH =
					((com.selsarex.mixin.PortalAxisAccessor) source).ipl$getAxisH();
				caxisW = sAW.scale(-1); caxisH = sAH;
			} catch (Throwable t) {
				// Last-resort orientation — world-aligned axes.
				caxisW = new Vec3(1, 0, 0);
				caxisH = new Vec3(0, 1, 0);
			}
		}
		com.selsarex.util.PortalAxisMath.Result oriented =
			com.selsarex.util.PortalAxisMath.orthonormalize(caxisW, caxisH);
		Vec3 perpW = oriented.axisW();
		Vec3 perpH = oriented.axisH();

		// The partner copies the source's width and height.
		double regW = source.getWidth();
		double regH = source.getHeight();

		// 5. Create the partner Portal entity at srcDestPos, linking back.
		Portal regen = new Portal(Portal.ENTITY_TYPE, destWorld);
		regen.setPos(srcDestPos.x, srcDestPos.y, srcDestPos.z);
		// The partner targets the source's own dimension and position, which is exactly what the
		// solo test looks for at a destination.
		regen.setDestinationDimension(source.level().dimension());
		regen.setDestination(source.position());
		regen.setOrientationAndSize(perpW, perpH, regW, regH);
		destWorld.addFreshEntity(regen);

		// 6. Carrier binding at the destination: a sub-level containing it first.
		String carrierNote = "Mainline (no carrier at destination)";
		String carrierIdShort = "-";

		SubLevel parent = findContainingSubLevel(destWorld, srcDestPos);
		if (parent != null) {
			try {
				if (SableAttachment.attachManuallyForceGlue(regen, parent)
						== SableAttachment.AttachResult.OK) {
					carrierNote = "Sublevel (Phase 3)";
					carrierIdShort = parent.getUniqueId().toString().substring(0, 8);
				}
			} catch (Throwable t) {
				LOG.warn("[BRIDGE-CMD] regenerate: Phase 3 attach failed: {}", t.toString());
			}
		}

		// Contraption fallback (only if no sub-level contains the destination).
		if (parent == null) {
			com.simibubi.create.content.contraptions.AbstractContraptionEntity cEnt =
				findContainingContraption(destWorld, srcDestPos);
			if (cEnt != null) {
				try {
					if (ContraptionAttachment.attachManually(regen, cEnt)) {
						carrierNote = "Contraption (Phase 6)";
						carrierIdShort = cEnt.getUUID().toString().substring(0, 8);
					}
				} catch (Throwable t) {
					LOG.warn("[BRIDGE-CMD] regenerate: Phase 6 attach failed: {}", t.toString());
				}
			}
		}

		// 7. Wire pair records: point the source's returnPortalId at the new partner.
		if (attS != null) {
			SableAttachment.attachedSnapshot().put(sourceUuid,
				new SableAttachment.Attachment(
					attS.subId, attS.localPos, attS.localAxisW, attS.localAxisH,
					attS.originalRotationTransformation,
					regen.getUUID(), srcDestDim,
					attS.sourceOrigOrientation, attS.returnPortalAxisW, attS.returnPortalAxisH,
					attS.pairName, attS.pairSuffix
				));
			SableSavedData.markDirty();
		}
		ContraptionAttachment.Attachment attC =
			ContraptionAttachment.attachedSnapshot().get(sourceUuid);
		if (attC != null) {
			ContraptionAttachment.setPartner(sourceUuid, regen.getUUID());
		}

		// 8. Persist a regenerate log entry (with per-source outcome-change suppression).
		appendRegenerateLog(server, src, target, resolvedBy,
			source, attS, attC, regen, srcDestDim, srcDestPos, carrierNote, carrierIdShort);

		final String cn = carrierNote;
		final UUID regenId = regen.getUUID();
		final UUID sourceIdSnap = sourceUuid;
		ctx.getSource().sendSuccess(() -> Component.literal("Regenerated partner ")
			.withStyle(ChatFormatting.GREEN)
			.append(Component.literal(shortIdSafe(regenId))
				.withStyle(ChatFormatting.WHITE))
			.append(Component.literal(" for ").withStyle(ChatFormatting.GRAY))
			.append(Component.literal(shortIdSafe(sourceIdSnap))
				.withStyle(ChatFormatting.WHITE))
			.append(Component.literal(" \u00e2\u2020' " + cn)
				.withStyle(ChatFormatting.GRAY)),
			true);
		return 1;
	}

	/** Find the portal UUID for a given pair name whose portal is currently solo.
	 *  Sable attachments are checked before contraption attachments. Returns null if
	 *  no matching attachment has a solo portal. */
	private static UUID findSoloByPairName(String pairName, MinecraftServer server) {
		// Walk Sable attachments first.
		for (var e : SableAttachment.attachedSnapshot().entrySet()) {
			String nm = e.getValue().pairName;
			if (nm != null && nm.equalsIgnoreCase(pairName)) {
				Portal p = com.selsarex.util.EntityLookup.findPortal(server, e.getKey());
				if (p != null && PortalCarrierTracker.isSolo(p, server))
					return e.getKey();
			}
		}
		// Then contraption attachments.
		for (var e : ContraptionAttachment.attachedSnapshot().entrySet()) {
			String nm = e.getValue().pairName;
			if (nm != null && nm.equalsIgnoreCase(pairName)) {
				Portal p = com.selsarex.util.EntityLookup.findPortal(server, e.getKey());
				if (p != null && PortalCarrierTracker.isSolo(p, server))
					return e.getKey();
			}
		}
		return null;
	}

	/** First sub-level whose bounding box contains {@code pos}, or null. */
	private static SubLevel findContainingSubLevel(ServerLevel level, Vec3 pos) {
		try {
			ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
			if (container == null) return null;
			for (SubLevel sl : container.getAllSubLevels()) {
				BoundingBox3dc box = sl.boundingBox();
				// Bounds are inclusive. Where boxes overlap, the first sub-level in container
				// order wins.
				if (pos.x >= box.minX() && pos.x <= box.maxX()
						&& pos.y >= box.minY() && pos.y <= box.maxY()
						&& pos.z >= box.minZ() && pos.z <= box.maxZ()) {
					return sl;
				}
			}
			return null;
		} catch (Throwable t) {
			return null;
		}
	}

	private static com.simibubi.create.content.contraptions.AbstractContraptionEntity
			findContainingContraption(ServerLevel level, Vec3 pos) {
		try {
			// The entity search box reaches 2 blocks around the point. Containment is then decided
			// in the contraption's local frame.
			var probe = new net.minecraft.world.phys.AABB(pos, pos).inflate(2.0);
			for (net.minecraft.world.entity.Entity e : level.getEntities((net.minecraft.world.entity.Entity) null, probe)) {
				if (!(e instanceof com.simibubi.create.content.contraptions.AbstractContraptionEntity cEnt)) continue;
				Vec3 localPos;
				try { localPos = cEnt.toLocalVector(pos, 1.0f); }
				catch (Throwable t1) { continue; }
				com.simibubi.create.content.contraptions.Contraption cObj = cEnt.getContraption();
				if (cObj == null || cObj.getBlocks() == null || cObj.getBlocks().isEmpty()) continue;
				// A block center within 0.55 of the local position counts as containing it.
				for (net.minecraft.core.BlockPos bp : cObj.getBlocks().keySet()) {
					double dx = bp.getX() + 0.5 - localPos.x;
					double dy = bp.getY() + 0.5 - localPos.y;
					double dz = bp.getZ() + 0.5 - localPos.z;
					// A radius of 0.55 just exceeds the 0.5 from block centre to face centre. A
					// point on a face centre counts; a block corner (about 0.87 away) does not.
					if (dx*dx + dy*dy + dz*dz <= 0.55*0.55) return cEnt;
				}
			}
		} catch (Throwable ignored) { }
		return null;
	}

	/**
	 * "(none)" for null; otherwise the first 8 characters of the UUID.
	 */
	private static String shortIdSafe(UUID u) {
		return u == null ? "(none)" : u.toString().substring(0, 8);
	}

	/** Append a regenerate log entry. Repeated identical outcomes are not logged, and a
	 *  source is silenced once {@link #MAX_FAILED_LOGS} logged attempts have ended solo. */
	private static void appendRegenerateLog(
			MinecraftServer server, CommandSourceStack src,
			String targetArg, String resolvedBy,
			Portal source,
			SableAttachment.Attachment attS,
			ContraptionAttachment.Attachment attC,
			Portal regen,
			ResourceKey<Level> srcDestDim,
			Vec3 srcDestPos,
			String carrierNote, String carrierIdShort) {
		UUID sourceUuid = source.getUUID();
		// The outcome is whether the new partner already has a return-pointing portal at its own
		// destination. The source itself is not re-checked here.
		boolean regenIsBiway = !PortalCarrierTracker.isSolo(regen, server);

		RegenerateRecord rec = regenerateHistory.computeIfAbsent(sourceUuid, k -> new RegenerateRecord());
		// attemptCount also counts suppressed and silenced attempts. Only loggedCount is limited
		// by MAX_FAILED_LOGS.
		rec.attemptCount++;

		// Decide whether to EMIT this entry.
		//   - Source already silenced (stoppedTracking): silent.
		//   - First attempt ever: always log.
		//   - Different outcome from the last attempt: log.
		//   - Same outcome as last attempt: silent.
		boolean shouldEmit;
		String silenceReason = null;
		if (rec.stoppedTracking) {
			shouldEmit = false;
			silenceReason = "source silenced after " + MAX_FAILED_LOGS + " failed-attempt logs";
		} else if (rec.lastBidirectional == null) {
			shouldEmit = true;
		} else if (rec.lastBidirectional != regenIsBiway
				|| !java.util.Objects.equals(rec.lastCarrierAttachment, carrierNote)) {
			shouldEmit = true;
		} else {
			shouldEmit = false;
			silenceReason = "same result as previous attempt ("
				+ (regenIsBiway ? "biway" : "still solo") + ", " + carrierNote + ")";
		}

		// Update the record's "last outcome" regardless of emit, so the NEXT attempt compares
		// against THIS attempt's outcome (even suppressed ones).
		rec.lastBidirectional = regenIsBiway;
		rec.lastCarrierAttachment = carrierNote;

		if (!shouldEmit) {
			// Brief in-game notice so the operator knows the command did
			// something even if the log file stays quiet.
			try {
				src.sendSystemMessage(Component.literal(
					"(regenerate not logged: " + silenceReason + ")")
					.withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
			} catch (Throwable ignored) {}
			LOG.debug("[BRIDGE-CMD] regenerate log suppressed for {} ({})", sourceUuid, silenceReason);
			return;
		}

		// Emit. Bump loggedCount BEFORE appending so a third failure triggers stoppedTracking.
		rec.loggedCount++;
		if (!regenIsBiway && rec.loggedCount >= MAX_FAILED_LOGS) {
			rec.stoppedTracking = true;
		}

		StringBuilder out = new StringBuilder(1024);
		out.append("================================================================\n");
		out.append("  iplsable regenerate \u00e2\u20ac\u201d ")
			.append(java.time.LocalDateTime.now().format(
				java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")))
			.append('\n');
		out.append("================================================================\n");
		out.append("Player           : ").append(src.getTextName()).append('\n');
		out.append("Target arg       : '").append(targetArg).append("'  (resolved by ").append(resolvedBy).append(")\n");

		out.append("\nSOURCE PORTAL\n");
		out.append("  Entity id      : ").append(source.getUUID()).append('\n');
		String sTag = PortalCarrierTracker.getTag(source.getUUID());
		String sLabel = attS != null ? attS.label() : (attC != null ? attC.label() : "(unattached)");
		out.append("  Carrier tag    : [").append(sTag).append("] ").append(sLabel).append('\n');
		out.append("  Position       : ").append(String.format("(%.2f, %.2f, %.2f)",
			source.position().x, source.position().y, source.position().z))
			.append(" in ").append(source.level().dimension().location()).append('\n');
		out.append("  Destination    : ").append(String.format("(%.2f, %.2f, %.2f)",
			srcDestPos.x, srcDestPos.y, srcDestPos.z))
			.append(" in ").append(srcDestDim.location()).append('\n');
		out.append("  Solo verified  : yes (no return-pointing portal at destination)\n");

		out.append("\nACTION: spawned new partner Portal\n");
		out.append("  New entity id  : ").append(regen.getUUID()).append('\n');
		out.append("  Carrier match  : ").append(carrierNote);
		if (!"-".equals(carrierIdShort)) out.append("  (").append(carrierIdShort).append(")");
		out.append('\n');

		out.append("\nRESULT\n");
		SableAttachment.Attachment regenAttS =
			SableAttachment.attachedSnapshot().get(regen.getUUID());
		ContraptionAttachment.Attachment regenAttC =
			ContraptionAttachment.attachedSnapshot().get(regen.getUUID());
		if (regenAttS != null) {
			out.append("  Partner pair   : ").append(regenAttS.label())
				.append("  (Phase 3, sub-level ").append(shortIdSafe(regenAttS.subId)).append(")\n");
		} else if (regenAttC != null) {
			out.append("  Partner pair   : ").append(regenAttC.label())
				.append("  (Phase 6, contraption ").append(shortIdSafe(regenAttC.contraptionEntityId)).append(")\n");
		} else {
			out.append("  Partner pair   : Mainline (no carrier auto-attach)\n");
		}
		boolean regenBiway = !PortalCarrierTracker.isSolo(regen, server);
		out.append("  Bidirectional  : ").append(regenBiway ? "yes (verified geometric back-pointer)" : "no (review needed)").append('\n');
		out.append("  Attempts (sess): ").append(rec.attemptCount)
			.append("  (logged ").append(rec.loggedCount).append(")\n");
		if (rec.stoppedTracking) {
			out.append("  >>> FURTHER ATTEMPTS ON THIS SOURCE WILL BE SUPPRESSED THIS SESSION <<<\n");
			out.append("      (reached ").append(MAX_FAILED_LOGS).append(" failed-log threshold; reset on server restart)\n");
		}
		out.append("================================================================\n\n");

		try {
			// The relative path resolves against the server's working directory. CREATE plus
			// APPEND starts the file if absent and appends to it otherwise. A write failure is
			// only logged and never fails the command.
			java.nio.file.Path p = java.nio.file.Path.of("logs", "iplsable-regenerate.log");
			if (p.getParent() != null) java.nio.file.Files.createDirectories(p.getParent());
			java.nio.file.Files.writeString(p, out.toString(),
				java.nio.file.StandardOpenOption.CREATE,
				java.nio.file.StandardOpenOption.APPEND);
		} catch (Throwable t) {
			LOG.warn("[BRIDGE-CMD] failed to write iplsable-regenerate.log: {}", t.toString());
		}
	}

	// ====================================================================
	// -- list line helpers ------------------------------------------------
	// ====================================================================

	/** Short dimension tag: OW / NT / ED, otherwise the first two letters of the path. */
	private static String dimTag(String dim) {
		if (dim == null) return "??";
		String lower = dim.toLowerCase(Locale.ROOT);
		if (lower.endsWith(":overworld")) return "OW";
		if (lower.endsWith(":the_nether") || lower.endsWith(":nether")) return "NT";
		if (lower.endsWith(":the_end") || lower.endsWith(":end")) return "ED";
		int colon = lower.indexOf(':');
		String path = colon >= 0 ? lower.substring(colon + 1) : lower;
		if (path.isEmpty()) return "??";
		// Example: "mod:sky" gives "SK" and "mod:x" gives "X". The vanilla dimensions map to OW,
		// NT and ED before this point.
		return path.length() == 1 ? path.toUpperCase(Locale.ROOT) : path.substring(0, 2).toUpperCase(Locale.ROOT);
	}

	/** "[DIM](x, y, z)" for one side of a pair, colored by carrier; placeholder if absent. */
	private static MutableComponent sideToken(PortalInfo info) {
		if (info == null) {
			return Component.literal("[--](no partner)").withStyle(ChatFormatting.DARK_GRAY);
		}
		String pos = String.format("(%.0f, %.0f, %.0f)", info.worldPos.x, info.worldPos.y, info.worldPos.z);
		ChatFormatting color;
		switch (info.carrier) {
			case MAIN:        color = ChatFormatting.WHITE; break;
			case SUBLEVEL:    color = ChatFormatting.AQUA; break;
			case CONTRAPTION: color = ChatFormatting.GOLD; break;
			case INDEPENDENT: color = ChatFormatting.RED; break;
			default:          color = ChatFormatting.GRAY; break;
		}
		return Component.literal("[" + dimTag(info.dim) + "]").withStyle(color)
			.append(Component.literal(pos).withStyle(ChatFormatting.GRAY));
	}

	/** One pair per line: clickable name (runs debug-pose), then side A and side B. */
	private static void sendPairLine(CommandSourceStack src, String key, PortalInfo[] slots) {
		// When side A is missing, side B moves to the left column and the right shows the
		// placeholder.
		PortalInfo left = slots[0] != null ? slots[0] : slots[1];
		PortalInfo right = slots[0] != null ? slots[1] : null;
		String shown;
		String arg;
		if (key.startsWith("uuid:")) {
			shown = "(unnamed)";
			arg = key.substring("uuid:".length());
		} else {
			shown = key;
			arg = key;
		}
		String cmd = "/iplsable debug-pose " + arg;
		MutableComponent name = Component.literal(shown).withStyle(s -> s
			.withColor(ChatFormatting.AQUA)
			.withUnderlined(true)
			.withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, cmd))
			.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
				Component.literal("click for debug-pose: " + cmd))));
		src.sendSystemMessage(Component.literal("  ").append(name).append(Component.literal("  "))
			.append(sideToken(left))
			.append(Component.literal(" \u2194 ").withStyle(ChatFormatting.DARK_GRAY))
			.append(sideToken(right)));
	}

	/** One portal per line: display token colored by carrier, then dimension and position. */
	private static void sendPortalLine(CommandSourceStack src, PortalInfo info) {
		String pos = String.format("(%.0f, %.0f, %.0f)", info.worldPos.x, info.worldPos.y, info.worldPos.z);
		ChatFormatting color;
		switch (info.carrier) {
			case MAIN:        color = ChatFormatting.WHITE; break;
			case SUBLEVEL:    color = ChatFormatting.AQUA; break;
			case CONTRAPTION: color = ChatFormatting.GOLD; break;
			case INDEPENDENT: color = ChatFormatting.RED; break;
			default:          color = ChatFormatting.GRAY; break;
		}
		src.sendSystemMessage(Component.literal("  ")
			.append(Component.literal(info.displayToken()).withStyle(color))
			.append(Component.literal("  ").withStyle(ChatFormatting.GRAY))
			.append(Component.literal(info.dim + " " + pos).withStyle(ChatFormatting.GRAY)));
	}

	// ====================================================================
	// -- list-pairs -----------------------------------------------------------
	// ====================================================================
	//
	// Walks the Sable attachment map, buckets by pairName (unnamed records share
	// the "(unnamed)" bucket) and prints one line per name with its sides sorted
	// by suffix. At most 25 names are shown.
	private static int executeListPairs(
			com.mojang.brigadier.context.CommandContext<CommandSourceStack> ctx) {

		Map<UUID, SableAttachment.Attachment> sAtt = SableAttachment.attachedSnapshot();
		if (sAtt.isEmpty()) {
			ctx.getSource().sendSystemMessage(Component.literal(
				"[iplsable] no Phase3 attachments"));
			return 0;
		}

		// Bucket by pairName.
		Map<String, List<SableAttachment.Attachment>> named = new TreeMap<>();
		for (SableAttachment.Attachment a : sAtt.values()) {
			named.computeIfAbsent(a.pairName != null ? a.pairName : "(unnamed)", k -> new ArrayList<>()).add(a);
		}

		ctx.getSource().sendSystemMessage(Component.literal(
			"[iplsable] " + named.size() + " pair name(s) across "
			+ sAtt.size() + " attachment(s):"));

		int shown = 0;
		for (var entry : named.entrySet()) {
			// Only 25 names are printed; the trailer reports how many more were skipped.
			if (shown >= 25) {
				ctx.getSource().sendSystemMessage(Component.literal(
					"  ... (" + (named.size() - shown) + " more pair name(s) suppressed)"));
				break;
			}
			List<SableAttachment.Attachment> group = entry.getValue();
			// Sort so lower suffix is leftmost.
			group.sort((x, y) -> Integer.compare(x.pairSuffix, y.pairSuffix));

			StringBuilder line = new StringBuilder();
			line.append("  ").append(entry.getKey()).append(": ");
			line.append(group.size()).append(" side(s) [");
			for (int i = 0; i < group.size(); i++) {
				if (i > 0) line.append(", ");
				line.append(group.get(i).label());
			}
			line.append("]");
			ctx.getSource().sendSystemMessage(Component.literal(line.toString()));
			shown++;
		}

		return named.size();
	}

	// ====================================================================
	// -- detach-pair -------------------------------------------------------
	// ====================================================================

	private static int executeDetachPair(
			com.mojang.brigadier.context.CommandContext<CommandSourceStack> ctx) {
		String name = StringArgumentType.getString(ctx, "name");
		Map<UUID, SableAttachment.Attachment> sAtt = SableAttachment.attachedSnapshot();

		List<UUID> toDetach = new ArrayList<>();
		for (Map.Entry<UUID, SableAttachment.Attachment> e : sAtt.entrySet()) {
			String pn = e.getValue().pairName;
			if (pn != null && pn.equalsIgnoreCase(name)) toDetach.add(e.getKey());
		}

		if (toDetach.isEmpty()) {
			ctx.getSource().sendFailure(Component.literal(
				"no attachments with pair name '" + name + "'"));
			return 0;
		}

		MinecraftServer server = ctx.getSource().getServer();
		// Each matching record is removed and broadcast individually; saving is marked once at the
		// end.
		for (UUID u : toDetach) {
			sAtt.remove(u);
			BridgeNetworking.broadcastDetach(u, server);
		}
		SableSavedData.markDirty();

		ctx.getSource().sendSuccess(() -> Component.literal(
			"detached " + toDetach.size() + " attachment(s) for pair '" + name + "'"),
			true);
		return toDetach.size();
	}

	// ====================================================================
	// -- lookup-pair <name> -----------------------------------------------
	// ====================================================================

	private static int executeLookupPair(
			com.mojang.brigadier.context.CommandContext<CommandSourceStack> ctx) {
		String name = StringArgumentType.getString(ctx, "name");
		Map<UUID, SableAttachment.Attachment> sAtt = SableAttachment.attachedSnapshot();

		List<Map.Entry<UUID, SableAttachment.Attachment>> matches = new ArrayList<>();
		for (var e : sAtt.entrySet()) {
			String pn = e.getValue().pairName;
			if (pn != null && pn.equalsIgnoreCase(name)) matches.add(e);
		}

		if (matches.isEmpty()) {
			ctx.getSource().sendFailure(Component.literal(
				"no attachments with pair name '" + name + "'"));
			return 0;
		}

		matches.sort((x, y) -> Integer.compare(
			x.getValue().pairSuffix, y.getValue().pairSuffix));

		ctx.getSource().sendSystemMessage(Component.literal(
			"[iplsable] pair '" + matches.get(0).getValue().pairName
			+ "': " + matches.size() + " side(s)"));
		for (var e : matches) {
			SableAttachment.Attachment a = e.getValue();
			String partner = a.returnPortalDim != null
				? " (return in " + a.returnPortalDim.location() + ")"
				: "";
			ctx.getSource().sendSystemMessage(Component.literal(
				"  " + a.label() + ": portal "
				+ e.getKey() + " -> sub " + a.subId + partner));
		}
		return matches.size();
	}

	// ====================================================================
	// -- flick target mode -------------------------------------------------
	// ====================================================================
	//
	// Sticky binding: player selects an airship once, then repeats /flick
	// from anywhere without re-looking at it. Bindings live in-memory only
	// and are dropped on logout. Each operator has their own binding.

	private static final Map<UUID, UUID> flickBindings = new HashMap<>();

	// Per-sub-level log counter. Caps at FLICK_LOG_CAP_PER_SOURCE so repeated
	// flicks on the same airship don't spam the log.
	private static final Map<UUID, Integer> flickLogCounts = new HashMap<>();
	private static final int FLICK_LOG_CAP_PER_SOURCE = 2;

	// ====================================================================
	// -- /flick ----------------------------------------------------------------
	// ====================================================================
	//
	//   /flick [multiplier [height]]
	// Impulse direction = 70% look direction + 30% random unit vector, normalized.
	// Magnitude = 1.6e-6 * random(0.625..1.375) * multiplier; height adds
	// height * 1.6e-6 to the vertical component.
	//
	// Sticky: aim at any sub-level and /flick to bind. Subsequent /flick
	// calls reuse the binding until you aim at a different one or /iplsable flick-clear.
	//
	// Operator-only (level 2).
	//
	//   /flick-silent : same as /flick but suppresses the chat line.
	private static int doFlick(com.mojang.brigadier.context.CommandContext<CommandSourceStack> ctx,
	                           double multiplier, double heightBoost, boolean silent) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
		ServerPlayer player = ctx.getSource().getPlayerOrException();
		ServerLevel level = player.serverLevel();
		Vec3 eye = player.getEyePosition();
		Vec3 look = player.getLookAngle();

		// Sub-level raycast -- player eye to 64-block end.
		ServerSubLevelContainer container;
		SubLevel bestSub = null;
		double bestT = Double.POSITIVE_INFINITY;
		Vec3 bestWorldPt = null;
		try {
			container = SubLevelContainer.getContainer(level);
			if (container != null) {
				List<SubLevel> subs =
					container.getAllSubLevels();
				double range = 64.0;
				for (SubLevel sub : subs) {
					double[] hit = aabbRaycast(eye, look, sub.boundingBox(), range);
					if (hit == null) continue;
					double t = hit[0];
					if (t < bestT) {
						bestT = t;
						bestSub = sub;
						bestWorldPt = eye.add(look.scale(t));
					}
				}
			}
		} catch (Throwable t) {
			ctx.getSource().sendFailure(Component.literal("Sub-level query failed: " + t.getMessage()));
			return 0;
		}

		// Resolve target: aim > sticky binding > fail.
		UUID prevBound = flickBindings.get(player.getUUID());
		SubLevel targetSub = null;
		Vec3 hitPt = null;
		boolean newlyBound = false;

		// Aiming at a sub-level always wins and rebinds when it differs from the current binding.
		// The sticky binding is used only when the ray hits nothing.
		if (bestSub != null) {
			targetSub = bestSub;
			hitPt = bestWorldPt;
			if (!targetSub.getUniqueId().equals(prevBound)) {
				flickBindings.put(player.getUUID(), targetSub.getUniqueId());
				newlyBound = true;
			}
		} else if (prevBound != null && container != null) {
			// Sticky: aim missed but we had a previous target. Reuse AABB center.
			for (SubLevel s :
					container.getAllSubLevels()) {
				if (prevBound.equals(s.getUniqueId())) { targetSub = s; break; }
			}
			if (targetSub != null) {
				BoundingBox3dc bb = targetSub.boundingBox();
				hitPt = new Vec3(
					(bb.minX() + bb.maxX()) * 0.5,
					(bb.minY() + bb.maxY()) * 0.5,
					(bb.minZ() + bb.maxZ()) * 0.5);
			}
		}

		if (targetSub == null) {
			ctx.getSource().sendFailure(Component.literal("No bound sub-level. Aim at one within 64 blocks to bind."));
			return 0;
		}
		// Only a ServerSubLevel can be passed to the impulse queue.
		if (!(targetSub instanceof ServerSubLevel sl)) {
			ctx.getSource().sendFailure(Component.literal("Bound sub-level is not server-side."));
			return 0;
		}
		final SubLevel boundSub = targetSub;
		final boolean wasNewlyBound = newlyBound;

		// Impulse = mostly aim + random mix for less identical feel.
		java.util.Random rng = new java.util.Random();
		double ux = rng.nextDouble() * 2.0 - 1.0;
		double uy = rng.nextDouble() * 2.0 - 1.0;
		double uz = rng.nextDouble() * 2.0 - 1.0;
		double ulen = Math.sqrt(ux*ux + uy*uy + uz*uz);
		// A random vector of near-zero length cannot be normalised, so it falls back to +X.
		if (ulen < 1e-6) { ux = 1.0; uy = 0.0; uz = 0.0; ulen = 1.0; }
		ux /= ulen; uy /= ulen; uz /= ulen;

		// 70/30 blend of look and random direction. Example: look (0,0,1) and random (1,0,0) give
		// (0.3, 0, 0.7), length about 0.762, normalised to about (0.394, 0, 0.919).
		double rawX = look.x * 0.7 + ux * (1.0 - 0.7);
		double rawY = look.y * 0.7 + uy * (1.0 - 0.7);
		double rawZ = look.z * 0.7 + uz * (1.0 - 0.7);
		double rawLen = Math.sqrt(rawX*rawX + rawY*rawY + rawZ*rawZ);
		// If look and the random part cancel out, the raw look vector is used unchanged.
		if (rawLen < 1e-6) { rawX = look.x; rawY = look.y; rawZ = look.z; rawLen = 1.0; }
		rawX /= rawLen; rawY /= rawLen; rawZ /= rawLen;

		// Base [0.625..1.375] x 1.6e-6 x multiplier. multiplier is a direct scalar:
		// 0 = nothing, 1 = default flick, 2 = 2x, etc.
		double scale = 0.625 + rng.nextDouble() * 0.75; // 0.625..1.375
		// Example: scale 1.0 and multiplier 2 give 3.2e-6. A multiplier of 0 gives no directional
		// push, leaving only any height boost.
		double magnitude = scale * 1.6e-6 * multiplier;
		// The height boost is added after normalisation, so it raises the vertical component
		// without shrinking the horizontal ones.
		org.joml.Vector3d launchVel = new org.joml.Vector3d(
			rawX * magnitude,
			rawY * magnitude + (heightBoost * 1.6e-6),
			rawZ * magnitude
		);
		// Queue the impulse at the hit point for this sub-level.
		org.joml.Vector3d point = new org.joml.Vector3d(hitPt.x, hitPt.y, hitPt.z);
		SableImpulseQueue.queue(sl.getUniqueId(), point, launchVel);

		// Capped per-sub-level so repeated flicks don't flood the log.
		int cnt = flickLogCounts.merge(sl.getUniqueId(), 1, Integer::sum);
		if (cnt <= FLICK_LOG_CAP_PER_SOURCE) {
			LOG.info("[BRIDGE-CMD] /flick queued subId={} pt=({},{},{}) impulse=({},{},{}) |I|={}",
				sl.getUniqueId(),
				point.x, point.y, point.z,
				launchVel.x, launchVel.y, launchVel.z,
				Math.sqrt(launchVel.x*launchVel.x + launchVel.y*launchVel.y + launchVel.z*launchVel.z));
			if (cnt == FLICK_LOG_CAP_PER_SOURCE) {
				LOG.info("[BRIDGE-CMD] /flick log cap reached for subId={} \u2014 further entries suppressed", sl.getUniqueId());
			}
		}

		// A silent flick still binds, queues and logs; only the chat line is skipped.
		if (silent) return 1;

		final Vec3 flickHit = hitPt;
		// With multiplier 0 there is no push to divide by: the direction shows as it is.
		final double dirScale = magnitude == 0 ? 1.0 : magnitude;
		ctx.getSource().sendSuccess(() -> {
			String verb = wasNewlyBound ? "Bound + flicked" : "Flicked";
			String msgText = String.format(" at (%.1f, %.1f, %.1f) impulse |%.1f| N\u00b7s dir (%.2f, %.2f, %.2f)",
				flickHit.x, flickHit.y, flickHit.z,
				magnitude,
				launchVel.x/dirScale, launchVel.y/dirScale, launchVel.z/dirScale);
			MutableComponent subLink = Component.literal(" [Sub]").withStyle(s -> s
				.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
					Component.literal(boundSub.getUniqueId().toString()))));
			return Component.literal(verb)
				.append(subLink)
				.append(Component.literal(msgText))
				.append(Component.literal("  "))
				.append(cmdLink("[re-flick]", "/flick-silent", "click to re-flick the same sticky target (no chat echo)"))
				.append(Component.literal("  "))
				.append(cmdLink("[clear]", "/iplsable flick-clear", "click to clear the sticky binding"))
				.withStyle(ChatFormatting.DARK_GRAY);
		}, true);
		return 1;
	}

	// ====================================================================
	// -- /iplsable create-on-surface -----------------------------------------
	// ====================================================================
	//
	// Raycasts the player's look ray against Sable sub-level bounding boxes, takes
	// the nearest hit, and spawns a portal tangent to the entered box face, oriented
	// to the sub-level's up vector. Force-glues directly to that sub-level -- no
	// glue block needed on the player's behalf.
	private static int executeCreateOnSurface(
		com.mojang.brigadier.context.CommandContext<CommandSourceStack> ctx)
		throws com.mojang.brigadier.exceptions.CommandSyntaxException {
		try {
			return executeCreateOnSurfaceInner(ctx);
		} catch (com.mojang.brigadier.exceptions.CommandSyntaxException cse) {
			throw cse;
		} catch (Throwable t) {
			LOG.error("[BRIDGE-CMD] /iplsable create-on-surface crashed", t);
			ctx.getSource().sendFailure(Component.literal(
				"create-on-surface crashed: " + t.getClass().getSimpleName() + ": "
				+ t.getMessage() + " (full trace in server log)"
			));
			return 0;
		}
	}

	private static int executeCreateOnSurfaceInner(
		com.mojang.brigadier.context.CommandContext<CommandSourceStack> ctx)
		throws com.mojang.brigadier.exceptions.CommandSyntaxException {
		ServerPlayer player = ctx.getSource().getPlayerOrException();
		ServerLevel level = player.serverLevel();

		ResourceKey<Level> destKey = DimensionArgument.getDimension(ctx, "destDim").dimension();
		Vec3 destPos = Vec3Argument.getVec3(ctx, "destPos");

		if (!Double.isFinite(destPos.x) || !Double.isFinite(destPos.y) || !Double.isFinite(destPos.z)) {
			ctx.getSource().sendFailure(Component.literal(
				"destPos has non-finite component: " + destPos));
			return 0;
		}
		if (destPos.y < -2048 || destPos.y > 2048) {
			ctx.getSource().sendFailure(Component.literal(
				"destPos.y is out of range (" + destPos.y + "); must be between -2048 and 2048"));
			return 0;
		}

		// Raycast the sub-levels via their world-axis AABB.
		Vec3 eye = player.getEyePosition();
		Vec3 look = player.getLookAngle();
		double range = 32.0;

		SubLevel bestSub = null;
		double bestT = Double.POSITIVE_INFINITY;
		// From the AABB slab test we get the entry t plus the outward normal of the face we
		// entered through.
		double[] bestHitAndNormal = null; // [t, nx, ny, nz]
		Vec3 bestHitPt = null;
		try {
			ServerSubLevelContainer container =
				SubLevelContainer.getContainer(level);
			if (container != null) {
				for (SubLevel sub
						: container.getAllSubLevels()) {
					double[] h = aabbRaycast(eye, look, sub.boundingBox(), range);
					if (h != null && h[0] < bestT) {
						bestT = h[0];
						bestSub = sub;
						bestHitAndNormal = h;
						bestHitPt = eye.add(look.scale(h[0]));
					}
				}
			}
		} catch (Throwable t) {
			ctx.getSource().sendFailure(Component.literal(
				"Sub-level query failed: " + t.getMessage()));
			return 0;
		}

		if (bestSub == null || bestHitAndNormal == null) {
			ctx.getSource().sendFailure(Component.literal(
				"No Sable sub-level in line of sight (within " + (int) range + " blocks)."));
			return 0;
		}

		// Compute portal basis:
		//   faceNormal = outward face normal from AABB slab test
		//   axisH      = sub-level's local +Y projected onto the face plane
		//   axisW      = axisH x faceNormal
		Vec3 faceNormal = new Vec3(bestHitAndNormal[1], bestHitAndNormal[2], bestHitAndNormal[3]);
		Vec3 subLevelUp = bestSub.logicalPose().transformNormal(new Vec3(0, 1, 0));
		// Project up onto the face plane.
		Vec3 upOnFace = subLevelUp.subtract(faceNormal.scale(subLevelUp.dot(faceNormal)));
		if (upOnFace.lengthSqr() < 1e-6) {
			// Face normal is parallel to subLevelUp (e.g. top/bottom face). Fall back to world +Y.
			Vec3 worldUp = new Vec3(0, 1, 0);
			upOnFace = worldUp.subtract(faceNormal.scale(worldUp.dot(faceNormal)));
			// This is still degenerate when the face normal is ±Y. World +Z is then perpendicular
			// to it.
			if (upOnFace.lengthSqr() < 1e-6) {
				// Still degenerate (faceNormal == worldUp). Use world +Z.
				upOnFace = new Vec3(0, 0, 1)
					.subtract(faceNormal.scale(new Vec3(0, 0, 1).dot(faceNormal)));
			}
		}
		Vec3 portalAxisH = upOnFace.normalize();                       // height axis (up on the face)
		// W = H × n. Example: H (0,1,0) on the -X face with n = (-1,0,0) gives W (0,0,1).
		Vec3 portalAxisW = portalAxisH.cross(faceNormal).normalize();   // cross → width axis

		// The portal sits 0.05 outside the face along its outward normal.
		Vec3 spawnPos = bestHitPt.add(faceNormal.scale(0.05));

		Portal portal = new Portal(Portal.ENTITY_TYPE, level);
		portal.setPos(spawnPos.x, spawnPos.y, spawnPos.z);
		portal.setDestinationDimension(destKey);
		portal.setDestination(destPos);
		portal.setOrientationAndSize(portalAxisW, portalAxisH, 2.0, 3.0);
		level.addFreshEntity(portal);

		SableAttachment.AttachResult res =
			SableAttachment.attachManuallyForceGlue(portal, bestSub);
		if (res != SableAttachment.AttachResult.OK) {
			ctx.getSource().sendFailure(Component.literal(
				"Portal spawned but attach failed: " + res + ". It will sit static."));
			return 0;
		}
		final SubLevel subLevelRef = bestSub;
		ctx.getSource().sendSuccess(() -> Component.literal(
			"Created portal on sub-level " + subLevelRef.getUniqueId()
			+ " at " + spawnPos + " (aligned to sub-level orientation)"
			+ " -> " + destKey.location() + " " + destPos),
			true);
		return 1;
	}

	/**
	 * Slab-test ray vs axis-aligned {@link dev.ryanhcode.sable.companion.math.BoundingBox3dc}.
	 * Returns {@code null} if the ray misses, otherwise {@code [t, nx, ny, nz]} where {@code t} is
	 * the entry distance along the ray and {@code (nx, ny, nz)} is the outward world-axis face
	 * normal at the entry point. Direction need not be normalized. Range caps entry t.
	 */
	private static double[] aabbRaycast(Vec3 origin, Vec3 dir,
			BoundingBox3dc box, double maxT) {
		double tMin = 0.0;
		double tMax = maxT;
		double nx = 0, ny = 0, nz = 0;

		// X slab
		if (Math.abs(dir.x) < 1e-12) {
			if (origin.x < box.minX() || origin.x > box.maxX()) return null;
		} else {
			double invD = 1.0 / dir.x;
			double t1 = (box.minX() - origin.x) * invD;
			double t2 = (box.maxX() - origin.x) * invD;
			double near = Math.min(t1, t2);
			double far  = Math.max(t1, t2);
			// The entry face is the one the ray meets first, so its outward normal points against
			// the ray. Example: origin (0,0,0), dir (1,0,0), box x 2..4 gives t1=2, t2=4, tMin=2
			// and normal (-1,0,0).
			if (near > tMin) { tMin = near; nx = dir.x > 0 ? -1 : 1; ny = 0; nz = 0; }
			if (far < tMax) tMax = far;
			if (tMin > tMax) return null;
		}
		// Y slab
		if (Math.abs(dir.y) < 1e-12) {
			if (origin.y < box.minY() || origin.y > box.maxY()) return null;
		} else {
			double invD = 1.0 / dir.y;
			double t1 = (box.minY() - origin.y) * invD;
			double t2 = (box.maxY() - origin.y) * invD;
			double near = Math.min(t1, t2);
			double far  = Math.max(t1, t2);
			if (near > tMin) { tMin = near; nx = 0; ny = dir.y > 0 ? -1 : 1; nz = 0; }
			if (far < tMax) tMax = far;
			if (tMin > tMax) return null;
		}
		// Z slab
		if (Math.abs(dir.z) < 1e-12) {
			if (origin.z < box.minZ() || origin.z > box.maxZ()) return null;
		} else {
			double invD = 1.0 / dir.z;
			double t1 = (box.minZ() - origin.z) * invD;
			double t2 = (box.maxZ() - origin.z) * invD;
			double near = Math.min(t1, t2);
			double far  = Math.max(t1, t2);
			if (near > tMin) { tMin = near; nx = 0; ny = 0; nz = dir.z > 0 ? -1 : 1; }
			if (far < tMax) tMax = far;
			if (tMin > tMax) return null;
		}
		// Must have moved in front of the camera.
		if (tMin <= 0 || tMin > maxT) return null;
		return new double[] { tMin, nx, ny, nz };
	}

	private static int executeDetach(com.mojang.brigadier.context.CommandContext<CommandSourceStack> ctx) {
		String raw = StringArgumentType.getString(ctx, "portalUUID");
		UUID portalId;
		try {
			portalId = UUID.fromString(raw);
		} catch (IllegalArgumentException e) {
			ctx.getSource().sendFailure(Component.literal("not a valid UUID: " + raw));
			return 0;
		}
		Map<UUID, SableAttachment.Attachment> sAtt = SableAttachment.attachedSnapshot();
		// Sable records are checked first; contraption mappings are tried only when no Sable
		// record exists.
		if (!sAtt.containsKey(portalId)) {
			// Not a Phase 3 attachment -- try Phase 6 contraption mappings before giving up.
			if (ContraptionAttachment.detach(portalId)) {
				ctx.getSource().sendSuccess(
					() -> Component.literal("detached portal " + portalId + " from Create contraption"), true
				);
				return 1;
			}
			ctx.getSource().sendFailure(Component.literal("no attachment for portal " + portalId));
			return 0;
		}
		// Drop the record first, then mark it for saving, then tell clients to stop tracking the
		// portal.
		SableAttachment.Attachment removed = sAtt.remove(portalId);
		SableSavedData.markDirty();
		BridgeNetworking.broadcastDetach(portalId, ctx.getSource().getServer());
		ctx.getSource().sendSuccess(
			() -> Component.literal("detached portal " + portalId + " from sub-level " + removed.subId),
			true
		);
		return 1;
	}

	private static int executeStatus(com.mojang.brigadier.context.CommandContext<CommandSourceStack> ctx) {
		CommandSourceStack src = ctx.getSource();
		Map<UUID, SableAttachment.Attachment> sAtt = SableAttachment.attachedSnapshot();
		MinecraftServer statusServer = src.getServer();
		int total = sAtt.size();
		src.sendSystemMessage(Component.literal("--- iplsable status ---").withStyle(ChatFormatting.DARK_GRAY));
		if (total == 0) {
			src.sendSystemMessage(Component.literal("  (no attachments)").withStyle(ChatFormatting.DARK_GRAY));
			return 1;
		}
		int shown = 0;
		for (var e : sAtt.entrySet()) {
			// At most 25 rows are printed; the trailer below reports the full total.
			if (shown >= 25) break;
			SableAttachment.Attachment a = e.getValue();
			UUID portalId = e.getKey();
			// Human-friendly label; click runs debug-pose <name>-<suffix> (or the UUID if unnamed).
			String label = a.label();
			// "name-suffix" is the form resolvePortalIdByName splits back into base and suffix.
			String suffixCmd = a.pairName != null
				? a.pairName + "-" + a.pairSuffix
				: portalId.toString();
			// Per-line: if the portal is loaded and has no return partner, append [Solo].
			boolean isSolo = false;
			// [Solo] is shown only for portals loaded in some level. Lookup errors leave the flag
			// off.
			if (statusServer != null) {
				try {
					Portal p = null;
					for (ServerLevel sl : statusServer.getAllLevels()) {
						var ent = sl.getEntity(portalId);
						if (ent instanceof Portal pp) { p = pp; break; }
					}
					if (p != null) {
						isSolo = PortalCarrierTracker.isSolo(p, statusServer);
					}
				} catch (Throwable ignored) {}
			}
			final String pdCmd = "/iplsable debug-pose " + suffixCmd;
			MutableComponent linkA = Component.literal(label + " Portal").withStyle(s -> s
				.withColor(ChatFormatting.AQUA)
				.withUnderlined(true)
				.withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, pdCmd))
				.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
					Component.literal(portalId.toString()))));
			final UUID subId = a.subId;
			MutableComponent subLink = Component.literal("Sub").withStyle(s -> s
				.withColor(ChatFormatting.GRAY)
				.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
					Component.literal(subId.toString()))));
			MutableComponent line = Component.literal("  ")
				.withStyle(ChatFormatting.DARK_GRAY)
				.append(linkA)
				.append(Component.literal("  ").withStyle(ChatFormatting.DARK_GRAY))
				.append(subLink);
			if (isSolo) {
				line = line.append(Component.literal("  ").withStyle(ChatFormatting.DARK_GRAY))
					.append(Component.literal("[Solo]").withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
			}
			src.sendSystemMessage(line);

			shown++;
		}
		if (total > 25) {
			src.sendSystemMessage(Component.literal("  (" + total + " total — first 25 shown)").withStyle(ChatFormatting.DARK_GRAY));
		}
		return 1;
	}

	/**
	 * Spawn a portal two blocks in front of the player's eyes and attach it to the sub-level
	 * the player is standing in. On success the portal leads to {@code destPos} in
	 * {@code destKey}.
	 */
	private static int executePlace(com.mojang.brigadier.context.CommandContext<CommandSourceStack> ctx)
			throws com.mojang.brigadier.exceptions.CommandSyntaxException {
		try {
			return executePlaceInner(ctx);
		} catch (com.mojang.brigadier.exceptions.CommandSyntaxException cse) {
			throw cse;
		} catch (Throwable t) {
			LOG.error("[BRIDGE-CMD] /iplsable portal-on-airship crashed", t);
			ctx.getSource().sendFailure(Component.literal(
				"portal-on-airship crashed: " + t.getClass().getSimpleName() + ": "
				+ t.getMessage() + " (full trace in server log)"
			));
			return 0;
		}
	}

	private static int executePlaceInner(com.mojang.brigadier.context.CommandContext<CommandSourceStack> ctx)
			throws com.mojang.brigadier.exceptions.CommandSyntaxException {
		ServerPlayer player = ctx.getSource().getPlayerOrException();
		ServerLevel level = player.serverLevel();

		ResourceKey<Level> destKey = DimensionArgument.getDimension(ctx, "destDim").dimension();
		Vec3 destPos = Vec3Argument.getVec3(ctx, "destPos");

		if (!Double.isFinite(destPos.x) || !Double.isFinite(destPos.y) || !Double.isFinite(destPos.z)) {
			ctx.getSource().sendFailure(Component.literal(
				"destPos has non-finite component: " + destPos));
			return 0;
		}
		if (destPos.y < -2048 || destPos.y > 2048) {
			ctx.getSource().sendFailure(Component.literal(
				"destPos.y is out of range (" + destPos.y + "); must be between -2048 and 2048"));
			return 0;
		}

		// Find the first sub-level whose bounds contain the player's feet position.
		SubLevel subLevel = null;
		try {
			ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
			if (container != null) {
				Vec3 playerPos = player.position();
				// Uses the feet position, not the eye. The first containing box wins when several
				// overlap.
				for (SubLevel sl : container.getAllSubLevels()) {
					BoundingBox3dc box = sl.boundingBox();
					if (playerPos.x >= box.minX() && playerPos.x <= box.maxX()
							&& playerPos.y >= box.minY() && playerPos.y <= box.maxY()
							&& playerPos.z >= box.minZ() && playerPos.z <= box.maxZ()) {
						subLevel = sl;
						break;
					}
				}
			}
		} catch (Throwable t) {
			ctx.getSource().sendFailure(Component.literal(
				"Could not query sub-levels: " + t.getMessage()));
			return 0;
		}

		if (subLevel == null) {
			ctx.getSource().sendFailure(Component.literal(
				"You are not currently inside a Sable sub-level. Stand on the airship and try again."));
			return 0;
		}

		// Eye height is added to the feet position, and the portal is spawned 2 blocks along the
		// look ray from there.
		Vec3 eye = player.position().add(0, player.getEyeHeight(), 0);
		Vec3 look = player.getLookAngle();
		// Spawn 2 blocks in front of the eyes along the look direction.
		Vec3 spawnPos = eye.add(look.scale(2.0));

		// Orient the portal to this sub-level: height axis = subLevel's local +Y rotated through its pose,
		// width axis = cross(look, height) so the portal stands like a door facing the player.
		Vec3 worldUp;
		try {
			worldUp = subLevel.logicalPose().transformNormal(new Vec3(0, 1, 0)).normalize();
		} catch (Throwable t) {
			worldUp = new Vec3(0, 1, 0);
		}
		if (!Double.isFinite(worldUp.x) || worldUp.lengthSqr() < 1e-6) {
			worldUp = new Vec3(0, 1, 0);
		}
		Vec3 axisHComp = worldUp; // use ship's up as height direction
		// look × H is perpendicular to H by construction, so H needs no re-orthogonalisation on
		// this branch.
		Vec3 axisWComp = look.cross(axisHComp);
		if (axisWComp.lengthSqr() < 1e-6) {
			// Degenerate: looking straight along the ship's up -> fall back to sub-level's local +X rotated through pose.
			try {
				axisWComp = subLevel.logicalPose().transformNormal(new Vec3(1, 0, 0)).normalize();
			} catch (Throwable t) {
				axisWComp = new Vec3(1, 0, 0);
			}
		}
		Vec3 axisW = axisWComp.normalize();
		Vec3 axisH = axisHComp;

		Portal portal = new Portal(Portal.ENTITY_TYPE, level);
		portal.setPos(spawnPos.x, spawnPos.y, spawnPos.z);
		portal.setDestinationDimension(destKey);
		portal.setDestination(destPos);
		// 2 wide x 3 tall.
		portal.setOrientationAndSize(axisW, axisH, 2.0, 3.0);

		level.addFreshEntity(portal);

		SableAttachment.AttachResult res =
			SableAttachment.attachManuallyForceGlue(portal, subLevel);
		if (res != SableAttachment.AttachResult.OK) {
			String reason;
			switch (res) {
				case NO_AXES:
					reason = "axes unavailable";
					break;
				case NOT_GLUED:
					reason = "portal must be glued to the ship "
						+ "(place a slime block, honey block, or Create SuperGlue "
						+ "connecting it to a ship block)";
					break;
				case ERROR:
					reason = "internal error";
					break;
				default:
					reason = "unknown";
					break;
			}
			ctx.getSource().sendFailure(Component.literal(
				"Portal spawned but not attached: " + reason + ". The portal will sit "
				+ "static in the world."));
			return 0;
		}

		final SubLevel subLevelRef = subLevel;
		ctx.getSource().sendSuccess(() -> Component.literal(
			"Placed portal on sub-level " + subLevelRef.getUniqueId()
			+ " at " + spawnPos + " -> " + destKey.location() + " " + destPos),
			true
		);
		return 1;
	}

	// ====================================================================
	// -- /flick-target / /flick-clear ------------------------------------------
	// ====================================================================

	private static int executeFlickTarget(
			com.mojang.brigadier.context.CommandContext<CommandSourceStack> ctx)
			throws com.mojang.brigadier.exceptions.CommandSyntaxException {
		ServerPlayer p = ctx.getSource().getPlayerOrException();
		UUID bound = flickBindings.get(p.getUUID());
		if (bound == null) {
			ctx.getSource().sendSystemMessage(Component.literal(
				"[iplsable] no flick target bound (aim at a sub-level and /iplsable flick to bind)"));
			return 0;
		}
		// Enumerate portal sides for the bound host.
		Map<UUID, SableAttachment.Attachment> sAtt = SableAttachment.attachedSnapshot();
		List<String> sides = new ArrayList<>();
		for (var e : sAtt.entrySet()) {
			SableAttachment.Attachment a = e.getValue();
			if (!bound.equals(a.subId)) continue;
			sides.add(a.label());
		}
		String sidesStr = sides.isEmpty() ? "(no Phase3 portals attached)"
			: String.join(", ", sides);
		ctx.getSource().sendSystemMessage(Component.literal(
			"[iplsable] flick target: sub " + bound + " \u2014 portals: " + sidesStr));
		return 1;
	}

	private static int executeFlickClear(
			com.mojang.brigadier.context.CommandContext<CommandSourceStack> ctx)
			throws com.mojang.brigadier.exceptions.CommandSyntaxException {
		ServerPlayer p = ctx.getSource().getPlayerOrException();
		flickBindings.remove(p.getUUID());
		return 1;
	}

	// ====================================================================
	// -- /iplsable link <portalA> <portalB> ---------------------------------
	// ====================================================================
	//
	// Manual back-pointer. Sets portalA.dest = portalB.pos (dim = B.level) AND
	// portalB.dest = portalA.pos (dim = A.level), so traversing either way
	// targets the other. No geometry checks are made.
	private static int executeLink(
			com.mojang.brigadier.context.CommandContext<CommandSourceStack> ctx)
			throws com.mojang.brigadier.exceptions.CommandSyntaxException {
		String rawA = StringArgumentType.getString(ctx, "portalA");
		String rawB = StringArgumentType.getString(ctx, "portalB");

		UUID uuidA, uuidB;
		try { uuidA = UUID.fromString(rawA); } catch (IllegalArgumentException e) {
			ctx.getSource().sendFailure(Component.literal("portalA is not a valid UUID: " + rawA));
			return 0;
		}
		try { uuidB = UUID.fromString(rawB); } catch (IllegalArgumentException e) {
			ctx.getSource().sendFailure(Component.literal("portalB is not a valid UUID: " + rawB));
			return 0;
		}
		// Rejected because linking a portal to itself would make it its own destination.
		if (uuidA.equals(uuidB)) {
			ctx.getSource().sendFailure(Component.literal("can't link a portal to itself"));
			return 0;
		}

		MinecraftServer srv = ctx.getSource().getServer();
		Portal aEnt = com.selsarex.util.EntityLookup.findPortal(srv, uuidA);
		Portal bEnt = com.selsarex.util.EntityLookup.findPortal(srv, uuidB);
		if (aEnt == null) {
			ctx.getSource().sendFailure(Component.literal("portalA not found: " + uuidA));
			return 0;
		}
		if (bEnt == null) {
			ctx.getSource().sendFailure(Component.literal("portalB not found: " + uuidB));
			return 0;
		}

		// Set the forward pointers.
		try {
			// Both destinations are set before any record is touched, so a failure here leaves the
			// records unchanged.
			aEnt.setDestinationDimension(bEnt.level().dimension());
			aEnt.setDestination(bEnt.position());
			bEnt.setDestinationDimension(aEnt.level().dimension());
			bEnt.setDestination(aEnt.position());
		} catch (Throwable t) {
			ctx.getSource().sendFailure(Component.literal(
				"link failed during setDestination: " + t.getClass().getSimpleName()
				+ ": " + t.getMessage()));
			return 0;
		}

		// Update attachment records if either is tracked.
		Map<UUID, SableAttachment.Attachment> sAtt = SableAttachment.attachedSnapshot();
		SableAttachment.Attachment attA = sAtt.get(uuidA);
		// Rebuilding the record with the new partner is needed because the return pointer is
		// stored in the record itself. Untracked portals only get their destination changed.
		if (attA != null) {
			sAtt.put(uuidA, new SableAttachment.Attachment(
				attA.subId, attA.localPos, attA.localAxisW, attA.localAxisH,
				attA.originalRotationTransformation,
				uuidB, bEnt.level().dimension(),
				attA.sourceOrigOrientation, attA.returnPortalAxisW, attA.returnPortalAxisH,
				attA.pairName, attA.pairSuffix
			));
			SableSavedData.markDirty();
		}
		SableAttachment.Attachment attB = sAtt.get(uuidB);
		if (attB != null) {
			sAtt.put(uuidB, new SableAttachment.Attachment(
				attB.subId, attB.localPos, attB.localAxisW, attB.localAxisH,
				attB.originalRotationTransformation,
				uuidA, aEnt.level().dimension(),
				attB.sourceOrigOrientation, attB.returnPortalAxisW, attB.returnPortalAxisH,
				attB.pairName, attB.pairSuffix
			));
			SableSavedData.markDirty();
		}
		// Also update Phase 6 contraption mappings if either is there.
		try {
			// Exceptions from either call are ignored, so link still succeeds for portals with no
			// contraption mapping.
			ContraptionAttachment.setPartner(uuidA, uuidB);
			ContraptionAttachment.setPartner(uuidB, uuidA);
		} catch (Throwable ignored) {}

		// Force client sync so visuals update immediately.
		try { aEnt.reloadAndSyncToClient(); } catch (Throwable ignored) {}
		try { bEnt.reloadAndSyncToClient(); } catch (Throwable ignored) {}

		ctx.getSource().sendSuccess(() -> Component.literal("Linked ")
			.withStyle(ChatFormatting.GREEN)
			.append(Component.literal(uuidA.toString().substring(0, 8))
				.withStyle(ChatFormatting.WHITE))
			.append(Component.literal(" \u00e2\u2020\u201d ").withStyle(ChatFormatting.GREEN))
			.append(Component.literal(uuidB.toString().substring(0, 8))
				.withStyle(ChatFormatting.WHITE))
			.append(Component.literal(" \u00e2\u20ac\u201d both now point at each other")
				.withStyle(ChatFormatting.GRAY)),
			true);

		// Wear the Portal Pair Wand by 1 if the sender is holding one.
		try {
			// getPlayer returns null for console and command-block sources, so only a player
			// holding the wand has it worn.
			ServerPlayer senderPlayer = ctx.getSource().getPlayer();
			if (senderPlayer != null) {
				ItemStack held = senderPlayer.getMainHandItem();
				if (held.is(com.selsarex.BridgeItems.PORTAL_PAIR_WAND.get())) {
					held.hurtAndBreak(1, senderPlayer, EquipmentSlot.MAINHAND);
				}
			}
		} catch (Throwable ignored) {}

		return 1;
	}

	// ====================================================================
	// -- /iplsable debug-pose [portalUUID|pairName] -----------------------
	// ====================================================================

	/** Raycast from the player's eye along look direction, return the closest Portal AABB-clip hit.
	 *  Returns null if no Portal is within {@code range} blocks. */
	private static Portal findPortalLookedAt(
		ServerPlayer player, double range
	) {
		ServerLevel level = player.serverLevel();
		Vec3 eye = player.getEyePosition();
		Vec3 end = eye.add(player.getLookAngle().scale(range));
		// The search box spans the whole ray segment plus 1 block, so any portal whose box the ray
		// could clip is a candidate.
		net.minecraft.world.phys.AABB search = new net.minecraft.world.phys.AABB(eye, end).inflate(1.0);
		Portal best = null;
		double bestSqr = Double.POSITIVE_INFINITY;
		for (net.minecraft.world.entity.Entity e : level.getEntities((net.minecraft.world.entity.Entity) null, search)) {
			if (!(e instanceof Portal p)) continue;
			var clip = p.getBoundingBox().clip(eye, end);
			if (clip.isEmpty()) continue;
			double d = clip.get().distanceToSqr(eye);
			if (d < bestSqr) {
				bestSqr = d;
				best = p;
			}
		}
		return best;
	}

	/** Debug-pose variant taking a UUID or pair name argument. */
	private static int executeDebugPose(
			com.mojang.brigadier.context.CommandContext<CommandSourceStack> ctx) {
		String raw = StringArgumentType.getString(ctx, "portalUUID");
		UUID portalId;
		try {
			portalId = UUID.fromString(raw);
		} catch (IllegalArgumentException notUuid) {
			portalId = resolvePortalIdByName(raw);
			if (portalId == null) {
				ctx.getSource().sendFailure(Component.literal(
					"not a valid UUID and no attachment matches pair name '" + raw + "'"));
				return 0;
			}
		}
		return executeDebugPoseFor(ctx, portalId);
	}

	// ====================================================================
	// -- /iplsable config
	// ====================================================================
	//
	// Suggests config keys on set/get/reset for tab-complete.
	private static java.util.concurrent.CompletableFuture<com.mojang.brigadier.suggestion.Suggestions>
			suggestConfigKeys(com.mojang.brigadier.context.CommandContext<CommandSourceStack> ctx,
			                  com.mojang.brigadier.suggestion.SuggestionsBuilder builder) {
		String remaining = builder.getRemaining().toLowerCase(Locale.ROOT);
		for (BridgeConfig.Entry e : BridgeConfig.entries()) {
			if (remaining.isEmpty() || e.key.toLowerCase(Locale.ROOT).startsWith(remaining)) {
				builder.suggest(e.key);
			}
		}
		return builder.buildFuture();
	}

	// ====================================================================
	// -- /iplsable setDefaults  (Carpet-style panel)
	// ====================================================================
	//
	// Layout:
	//   Name [True] [False] { description } [restart]      (boolean)
	//   Name [value] [edit] { description } [restart]       (non-boolean)
	// Boolean rows: clicking True/False invokes /iplsable config set <key> <val>.
	// Non-boolean rows: [edit] pre-fills /iplsable config set <key> in chat.
	private static int executeSetDefaults(
			com.mojang.brigadier.context.CommandContext<CommandSourceStack> ctx) {
		CommandSourceStack src = ctx.getSource();
		src.sendSystemMessage(plainLight("=== IPLS setDefaults ==="));

		for (BridgeConfig.Entry e : BridgeConfig.entries()) {
			String value = BridgeConfig.get(e.key);
			// A key counts as boolean only when its default is "true" or "false", whatever its
			// current value.
			boolean isBool = "true".equalsIgnoreCase(e.defaultValue)
			              || "false".equalsIgnoreCase(e.defaultValue);

			MutableComponent row = plainGray("  ");
			row = row.append(Component.literal(e.displayName).withStyle(s -> s
				.withColor(ChatFormatting.GRAY)
				.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
					Component.literal("JVM key: selsarex." + e.key)))));
			row = row.append(plainGray(" "));

			if (isBool) {
				// True / False toggle buttons.
				row = row.append(toggleButton("True",  "true",  value, e.key, e.restartRequired));
				row = row.append(toggleButton("False", "false", value, e.key, e.restartRequired));
			} else {
				// Non-boolean: show current value as a tile + a [edit] link that prefills chat.
				row = row.append(Component.literal("[" + value + "]").withStyle(s -> s
					.withColor(ChatFormatting.GREEN)
					.withBold(true)));
				row = row.append(plainGray(" "));
				row = row.append(Component.literal("[edit]").withStyle(s -> s
					.withColor(ChatFormatting.AQUA)
					.withUnderlined(true)
					.withClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND,
						"/iplsable config set " + e.key + " "))
					.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
						Component.literal("click to edit (then type the new value)")))));
			}

			row = row.append(plainGray("  {")).append(plainGray(e.description)).append(plainGray("}"));
			if (e.restartRequired) {
				row = row.append(plainGray("  "))
					.append(Component.literal("[restart]").withStyle(ChatFormatting.YELLOW));
			}
			src.sendSystemMessage(row);
		}
		return BridgeConfig.entries().size();
	}

	/** A single boolean toggle button. Active value is green; clicking runs
	 *  /iplsable config set <key> <val>. Hover shows the action. */
	private static MutableComponent toggleButton(String label, String value,
	                                              String current, String key,
	                                              boolean restartRequired) {
		// The active button is the one whose value equals the current one, ignoring case.
		boolean active = value.equalsIgnoreCase(current);
		String cmd = "/iplsable config set " + key + " " + value;
		String tip = active
			? "currently active — click to re-confirm"
			: "click to set " + key + " = " + value + (restartRequired ? "  (restart required to take effect)" : "");
		return Component.literal("[" + label + "]").withStyle(s -> {
			Style clickable = s.withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, cmd))
				.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
					Component.literal(tip)));
			return active
				? clickable.withColor(ChatFormatting.GREEN).withBold(true)
				: clickable.withColor(ChatFormatting.AQUA).withUnderlined(true);
		});
	}

	private static int executeConfigList(
			com.mojang.brigadier.context.CommandContext<CommandSourceStack> ctx) {
		CommandSourceStack src = ctx.getSource();
		MutableComponent header = plainLight("--- iplsable config ---").append(plainGray("    "))
			.append(cmdLink("[setDefaults ▾]", "/iplsable setDefaults",
				"open the toggle panel (Carpet-style)"));
		src.sendSystemMessage(header);
		for (BridgeConfig.Entry e : BridgeConfig.entries()) {
			String v = BridgeConfig.get(e.key);
			// Compares case-insensitively, so "TRUE" against a default of "true" is not shown as
			// overridden.
			boolean overridden = !v.equalsIgnoreCase(e.defaultValue);
			MutableComponent line = plainGray("  ")
				.append(cmdLink(e.key, "/iplsable config get " + e.key,
					e.description + (e.restartRequired ? "  (restart required)" : "")))
				.append(plainGray(" = "))
				.append(Component.literal(v).withStyle(
					overridden ? ChatFormatting.GREEN : ChatFormatting.GRAY));
			if (e.restartRequired) {
				line = line.append(plainGray("  "))
					.append(Component.literal("[restart]").withStyle(ChatFormatting.YELLOW));
			}
			src.sendSystemMessage(line);
		}
		return BridgeConfig.entries().size();
	}

	private static int executeConfigGet(
			com.mojang.brigadier.context.CommandContext<CommandSourceStack> ctx) {
		String key = StringArgumentType.getString(ctx, "key");
		BridgeConfig.Entry e = BridgeConfig.entry(key);
		if (e == null) {
			ctx.getSource().sendFailure(Component.literal("unknown config key: " + key));
			return 0;
		}
		String v = BridgeConfig.get(key);
		CommandSourceStack src = ctx.getSource();
		src.sendSystemMessage(plainGray(key + " = ").append(plainLight(v)));
		src.sendSystemMessage(plainGray("  ").append(plainLight(e.description)));
		src.sendSystemMessage(plainGray("  default: ").append(plainLight(e.defaultValue))
			.append(plainGray(e.restartRequired ? "    (changes require server restart)" : "")));
		return 1;
	}

	private static int executeConfigSet(
			com.mojang.brigadier.context.CommandContext<CommandSourceStack> ctx) {
		String key = StringArgumentType.getString(ctx, "key");
		String raw = StringArgumentType.getString(ctx, "value").trim();
		BridgeConfig.Entry e = BridgeConfig.entry(key);
		if (e == null) {
			ctx.getSource().sendFailure(Component.literal("unknown config key: " + key));
			return 0;
		}
		// set() returns the previously stored value (null if none).
		String old = BridgeConfig.set(key, raw);
		// Captured for the deferred success message; the value reported is the trimmed input.
		final String newVal = raw;
		final boolean needsRestart = e.restartRequired;
		ctx.getSource().sendSuccess(() -> {
			MutableComponent line = plainGray("set ").append(plainLight(key))
				.append(plainGray(" = "))
				.append(Component.literal(newVal).withStyle(ChatFormatting.GREEN))
				.append(plainGray("  (was "))
				.append(plainLight(old != null ? old : "(default)"))
				.append(plainGray(")"));
			line = line.append(needsRestart
				? Component.literal("  [restart required to take effect]").withStyle(ChatFormatting.YELLOW)
				: Component.literal(""));
			return line;
		}, true);
		return 1;
	}

	private static int executeConfigReset(
			com.mojang.brigadier.context.CommandContext<CommandSourceStack> ctx) {
		String key = StringArgumentType.getString(ctx, "key");
		if (BridgeConfig.entry(key) == null) {
			ctx.getSource().sendFailure(Component.literal("unknown config key: " + key));
			return 0;
		}
		String old = BridgeConfig.reset(key);
		ctx.getSource().sendSuccess(() -> plainGray("reset ").append(plainLight(key))
			.append(plainGray(" → ")).append(plainLight(BridgeConfig.get(key)))
			.append(plainGray("  (was "))
			.append(plainLight(old != null ? old : "(unset)"))
			.append(plainGray(")")),
			true);
		return 1;
	}

	// ====================================================================
	// -- pair-name suggestions + lookup
	// ====================================================================
	//
	// Every distinct non-empty pairName of a SableAttachment / ContraptionAttachment is
	// suggested once (case-insensitive). The fully-qualified `<name>-1`/`<name>-2` form
	// still works for debug-pose (resolvePortalIdByName handles both).
	private static java.util.concurrent.CompletableFuture<com.mojang.brigadier.suggestion.Suggestions>
			suggestPairNames(com.mojang.brigadier.context.CommandContext<CommandSourceStack> ctx,
			                 com.mojang.brigadier.suggestion.SuggestionsBuilder builder) {
		// The case-insensitive set keeps one spelling per name: the first one added, so a Sable
		// spelling beats a contraption one.
		java.util.Set<String> names = new java.util.TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		for (SableAttachment.Attachment a : SableAttachment.attachedSnapshot().values()) {
			if (a.pairName != null && !a.pairName.isEmpty()) names.add(a.pairName);
		}
		for (ContraptionAttachment.Attachment a : ContraptionAttachment.attachedSnapshot().values()) {
			if (a.pairName != null && !a.pairName.isEmpty()) names.add(a.pairName);
		}
		String remaining = builder.getRemaining().toLowerCase(Locale.ROOT);
		for (String n : names) {
			if (remaining.isEmpty() || n.toLowerCase(Locale.ROOT).startsWith(remaining)) {
				builder.suggest(n);
			}
		}
		return builder.buildFuture();
	}

	/**
	 * Resolve a pair-name argument to a portal UUID for debug-pose.
	 *
	 * <p>Input forms:
	 * <ul>
	 *   <li>UUID string (not supported here — caller should try {@link UUID#fromString} first)</li>
	 *   <li>{@code "<Name>"} — returns the side-1 portal if present, else any side</li>
	 *   <li>{@code "<Name>-<N>"} — returns the side with suffix N</li>
	 * </ul>
	 *
	 * Returns null if nothing matches.
	 */
	private static UUID resolvePortalIdByName(String raw) {
		// Parse a trailing numeric suffix if present.
		int dash = raw.lastIndexOf('-');
		String base;
		int suffix = 0;
		// A suffix is split off only when the dash is neither first nor last and the tail parses
		// as an integer. "air-ship-1" gives base "air-ship" and suffix 1. "air-ship" and "-2" are
		// taken whole. "mob-0" gives suffix 0, which matches any side.
		if (dash > 0 && dash < raw.length() - 1) {
			try {
				suffix = Integer.parseInt(raw.substring(dash + 1));
				base = raw.substring(0, dash);
			} catch (NumberFormatException notNumber) {
				base = raw; // no numeric suffix — treat whole string as name
			}
		} else {
			base = raw;
		}

		// Look up exact match under (base, suffix). If user gave no suffix, prefer A side.
		UUID fallbackAny = null;
		UUID preferredA  = null;
		for (var e : SableAttachment.attachedSnapshot().entrySet()) {
			SableAttachment.Attachment a = e.getValue();
			if (a.pairName == null) continue;
			if (!a.pairName.equalsIgnoreCase(base)) continue;
			if (suffix != 0 && a.pairSuffix != suffix) continue;
			if (fallbackAny == null) fallbackAny = e.getKey();
			if (a.pairSuffix == 1 && preferredA == null) preferredA = e.getKey();
		}
		for (var e : ContraptionAttachment.attachedSnapshot().entrySet()) {
			ContraptionAttachment.Attachment a = e.getValue();
			if (a.pairName == null) continue;
			if (!a.pairName.equalsIgnoreCase(base)) continue;
			if (suffix != 0 && a.pairSuffix != suffix) continue;
			if (fallbackAny == null) fallbackAny = e.getKey();
			if (a.pairSuffix == 1 && preferredA == null) preferredA = e.getKey();
		}
		// With no suffix given, side 1 wins. Otherwise the first match found wins, with Sable
		// records checked before contraption records.
		return preferredA != null ? preferredA : fallbackAny;
	}

	/** Debug-pose on the Portal entity the player is looking at. */
	private static int executeDebugPoseLooked(
			com.mojang.brigadier.context.CommandContext<CommandSourceStack> ctx)
			throws com.mojang.brigadier.exceptions.CommandSyntaxException {
		ServerPlayer player = ctx.getSource().getPlayerOrException();
		double range = 6.0;
		Portal best = findPortalLookedAt(
			player, range
		);
		if (best == null) {
			ctx.getSource().sendFailure(Component.literal(
				"no portal in line of sight (within " + (int) range
				+ " blocks) \u00e2\u20ac\u201d aim at a portal or pass a UUID arg"));
			return 0;
		}
		return executeDebugPoseFor(ctx, best.getUUID());
	}

	// Prints the portal's pose, its Phase 3 attachment record, the return
	// portal's pose and a short list of detected anomalies.
	private static int executeDebugPoseFor(
			com.mojang.brigadier.context.CommandContext<CommandSourceStack> ctx,
			UUID portalId) {
		CommandSourceStack src = ctx.getSource();
		MinecraftServer srv = src.getServer();

		Portal portal = null;
		ServerLevel portalLevel = null;
		for (ServerLevel sl : srv.getAllLevels()) {
			var ent = sl.getEntity(portalId);
			if (ent instanceof Portal p) {
				portal = p;
				portalLevel = sl;
				break;
			}
		}
		if (portal == null) {
			src.sendFailure(Component.literal(
				"no portal found for UUID " + portalId));
			return 0;
		}

		Map<UUID, SableAttachment.Attachment> sAtt = SableAttachment.attachedSnapshot();
		SableAttachment.Attachment src_att = sAtt.get(portalId);

		String label = src_att != null ? src_att.label() : "(unattached)";

		// -- SOURCE block ------------------------------------------------------
		src.sendSystemMessage(plainGray("--- SOURCE ").append(cmdLink(
			"[" + label + "]",
			"/iplsable debug-pose " + (src_att != null && src_att.pairName != null
				? src_att.pairName + "-" + src_att.pairSuffix : portalId.toString()),
			"click to re-run debug-pose on this side"
		)).append(plainGray(" ---")));

		// uuid: line with clickable link. Vector components are colored
		//   X red / Y green / Z cyan (/ W magenta for quaternions).
		src.sendSystemMessage(kvGray("UUID", cmdLink(
			portalId.toString(),
			"/iplsable debug-pose " + portalId,
			"click to re-run on this UUID"
		)));
		src.sendSystemMessage(kvGray("Dim", plainLight(portalLevel.dimension().location().toString())));
		src.sendSystemMessage(kvGray("Pos", fmtVecColored(portal.position())));

		Vec3 axisW = null, axisH = null;
		try {
			axisW = ((com.selsarex.mixin.PortalAxisAccessor) portal).ipl$getAxisW();
			axisH = ((com.selsarex.mixin.PortalAxisAccessor) portal).ipl$getAxisH();
			src.sendSystemMessage(kvGray("axisW", fmtVecColored(axisW)));
			src.sendSystemMessage(kvGray("axisH", fmtVecColored(axisH)));
		} catch (Throwable t) {
			src.sendSystemMessage(plainGray("  axes=<unavailable>"));
		}

		try {
			src.sendSystemMessage(kvGray("rotR", fmtQuatColored(portal.getRotationD())));
		} catch (Throwable t) {
			src.sendSystemMessage(plainGray("  rotR=<unavailable>"));
		}
		try {
			src.sendSystemMessage(kvGray("dest",
				fmtVecColored(portal.getDestPos())
				.append(plainGray(" in "))
				.append(plainLight(portal.getDestDim().location().toString()))));
		} catch (Throwable t) {
			src.sendSystemMessage(plainGray("  dest=<unavailable>"));
		}

		if (src_att == null) {
			src.sendSystemMessage(plainGray("(no Phase3 attachment for this portal)"));
			return 1;
		}

		// -- ATTACHMENT ----------------------------------------------------------
		src.sendSystemMessage(plainGray("--- ATTACHMENT ---"));
		src.sendSystemMessage(kvGray("subId", plainLight(src_att.subId.toString())));
		src.sendSystemMessage(kvGray("localPos", fmtVecColored(src_att.localPos)));
		src.sendSystemMessage(kvGray("localAxisW", fmtVecColored(src_att.localAxisW)));
		src.sendSystemMessage(kvGray("localAxisH", fmtVecColored(src_att.localAxisH)));
		src.sendSystemMessage(kvGray("attachOrigR", fmtQuatColored(src_att.originalRotationTransformation)));

		// Argument for the [regenerate] links: "name-N" when named, else the UUID.
		String sourceTag = src_att.pairName != null
			? src_att.pairName + "-" + src_att.pairSuffix
			: portalId.toString();
		if (src_att.returnPortalId != null && src_att.returnPortalDim != null) {
			SableAttachment.Attachment dst_att = sAtt.get(src_att.returnPortalId);
			String dstLabel = dst_att != null ? dst_att.label() : "(unattached)";
			// If the return-side portal has a pairName, refer to it as
			// "<name>-<suffix>". Otherwise fall back to the bare UUID.
			String dstSideCmd = dst_att != null && dst_att.pairName != null
				? dst_att.pairName + "-" + dst_att.pairSuffix
				: src_att.returnPortalId.toString();
			src.sendSystemMessage(plainGray("--- RETURN ").append(cmdLink(
				"[" + dstLabel + "]",
				"/iplsable debug-pose " + dstSideCmd,
				"click to refocus debug on the partner"
			)).append(plainGray(" ---")));
			src.sendSystemMessage(kvGray("UUID", cmdLink(
				src_att.returnPortalId.toString(),
				"/iplsable debug-pose " + src_att.returnPortalId,
				"click to refocus debug on the partner"
			)));
			src.sendSystemMessage(kvGray("Dim", plainLight(src_att.returnPortalDim.location().toString())));

			ServerLevel dstLevel = srv.getLevel(src_att.returnPortalDim);
			if (dstLevel == null) {
				// The [regenerate] argument is "name-N" when named, which regenerate resolves
				// through resolvePortalIdByName.
				src.sendSystemMessage(plainGray("  (return dim not available server-side)  ")
					.append(cmdLink("[regenerate]", "/iplsable regenerate " + sourceTag,
						"click to regenerate the partner")));
				return 1;
			}
			Portal dstP = null;
			var dstEnt = dstLevel.getEntity(src_att.returnPortalId);
			if (dstEnt instanceof Portal p) dstP = p;
			if (dstP == null) {
				src.sendSystemMessage(plainGray("  (return portal entity not loaded)  ")
					.append(cmdLink("[regenerate]", "/iplsable regenerate " + sourceTag,
						"click to regenerate the partner")));
				return 1;
			}

			src.sendSystemMessage(kvGray("Pos", fmtVecColored(dstP.position())));
			Vec3 dAW = null, dAH = null;
			try {
				dAW = ((com.selsarex.mixin.PortalAxisAccessor) dstP).ipl$getAxisW();
				dAH = ((com.selsarex.mixin.PortalAxisAccessor) dstP).ipl$getAxisH();
				src.sendSystemMessage(kvGray("axisW", fmtVecColored(dAW)));
				src.sendSystemMessage(kvGray("axisH", fmtVecColored(dAH)));
			} catch (Throwable t) {
				src.sendSystemMessage(plainGray("  axes=<unavailable>"));
			}
			try { src.sendSystemMessage(kvGray("rotR", fmtQuatColored(dstP.getRotationD()))); }
			catch (Throwable t) { src.sendSystemMessage(plainGray("  rotR=<unavailable>")); }
			try {
				src.sendSystemMessage(kvGray("destPos", fmtVecColored(dstP.getDestPos())));
			} catch (Throwable t) { src.sendSystemMessage(plainGray("  destPos=<unavailable>")); }

			// -------- DIAGNOSIS ---------------------------------------------
			// Cheap anomaly checks: non-unit axes, non-orthogonal axes, stored-ref
			// desync, plus a current solo check (no return-pointing portal at destination).
			List<MutableComponent> diag = new ArrayList<>();
			// Example: an axis of length 1.02 is off by 0.02 and gets a warning; 1.005 does not.
			final double UNIT_EPS = 0.01;  // |len - 1| tolerance
			if (src_att.localAxisW != null && Math.abs(src_att.localAxisW.length() - 1) > UNIT_EPS)
				diag.add(diagWarn("localAxisW not unit-length: |" + String.format("%.4f", src_att.localAxisW.length()) + "|"));
			if (src_att.localAxisH != null && Math.abs(src_att.localAxisH.length() - 1) > UNIT_EPS)
				diag.add(diagWarn("localAxisH not unit-length: |" + String.format("%.4f", src_att.localAxisH.length()) + "|"));
			if (src_att.localAxisW != null && src_att.localAxisH != null) {
				double dp = src_att.localAxisW.dot(src_att.localAxisH);
				// For unit axes, |dot| > 0.05 means more than about 2.9 degrees away from
				// perpendicular.
				if (Math.abs(dp) > 0.05)
					diag.add(diagWarn("local axes not orthogonal: dot=" + String.format("%.4f", dp)));
			}
			if (axisW != null && Math.abs(axisW.length() - 1) > UNIT_EPS)
				diag.add(diagWarn("source axisW not unit-length in world frame: |" + String.format("%.4f", axisW.length()) + "|"));
			if (axisH != null && Math.abs(axisH.length() - 1) > UNIT_EPS)
				diag.add(diagWarn("source axisH not unit-length in world frame: |" + String.format("%.4f", axisH.length()) + "|"));
			// The partner UUID is known but has no Sable record of its own, so the pair cannot be
			// checked from both sides.
			if (dst_att == null) {
				diag.add(diagErr("partner attachment record is missing — pair desync"));
			} else if (!dst_att.subId.equals(src_att.subId)) {
				diag.add(diagInfo("sides attached to different sub-levels (legitimate cross-ship pair, but unusual)"));
			}
			// Current solo check; if solo, offer a [regenerate] link to rebuild the partner.
			try {
				if (PortalCarrierTracker.isSolo(portal, srv)) {
					diag.add(diagErr("SOLO: no return-pointing Portal entity at this portal's destination")
						.append(plainGray("  "))
						.append(cmdLink("[regenerate]", "/iplsable regenerate " + sourceTag,
							"click to regenerate the partner")));
				}
			} catch (Throwable t) { /* silently skip */ }
			if (src_att.originalRotationTransformation == null)
				diag.add(diagWarn("attachOrigR is null — cross-portal mapping unavailable; rotation traversal may fall back to identity"));

			src.sendSystemMessage(plainGray("--- DIAGNOSIS ---"));
			if (diag.isEmpty()) {
				src.sendSystemMessage(plainGray("  ( no anomalies detected )"));
			} else {
				for (MutableComponent d : diag)
					src.sendSystemMessage(plainGray("  ").append(d));
			}
		} else {
			src.sendSystemMessage(plainGray("(no return portal recorded — one-way attachment)  ")
				.append(cmdLink("[regenerate]", "/iplsable regenerate " + sourceTag,
					"click to spawn a return-pointing partner at the mapped destination")));
		}

		return 1;
	}

	private static MutableComponent diagWarn(String s) {
		return Component.literal("[warn] ").withStyle(ChatFormatting.YELLOW).append(plainLight(s));
	}
	private static MutableComponent diagErr(String s) {
		return Component.literal("[err]  ").withStyle(ChatFormatting.RED).append(plainLight(s));
	}
	private static MutableComponent diagInfo(String s) {
		return Component.literal("[info] ").withStyle(ChatFormatting.GRAY).append(plainLight(s));
	}

	// -- tile helpers ----------------------------------------------------------------

	/** Clickable text that runs a full command directly on click. */
	private static MutableComponent cmdLink(String text, String cmd, String tooltip) {
		return Component.literal(text).withStyle(s -> s
			.withColor(ChatFormatting.AQUA)
			.withUnderlined(true)
			.withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, cmd))
			.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
				Component.literal(tooltip))));
	}

	/** Faint inline gray — for label prefixes like "UUID:". */
	private static MutableComponent plainGray(String text) {
		return Component.literal(text).withStyle(ChatFormatting.DARK_GRAY);
	}

	/** Neutral light-gray — default for lines/values. */
	private static MutableComponent plainLight(String text) {
		return Component.literal(text).withStyle(ChatFormatting.GRAY);
	}

	/** Key-value line helper: faint gray key + value (value already styled by caller). */
	private static MutableComponent kvGray(String key,
			Component value) {
		return plainGray("  " + key + ": ").append(value);
	}

	private static String fmtVecRaw(Vec3 v) {
		if (v == null) return "(null)";
		return String.format("(%.4f, %.4f, %.4f)", v.x, v.y, v.z);
	}

	/** x,y,z = red, green, cyan respectively. */
	private static MutableComponent fmtVecColored(Vec3 v) {
		if (v == null) return plainGray("(null)");
		return plainGray("(")
			.append(Component.literal(String.format("%.4f", v.x)).withStyle(ChatFormatting.RED))
			.append(plainGray(", "))
			.append(Component.literal(String.format("%.4f", v.y)).withStyle(ChatFormatting.GREEN))
			.append(plainGray(", "))
			.append(Component.literal(String.format("%.4f", v.z)).withStyle(ChatFormatting.AQUA))
			.append(plainGray(")"));
	}

	/** x,y,z,w = red, green, cyan, magenta respectively. */
	private static MutableComponent fmtQuatColored(qouteall.q_misc_util.my_util.DQuaternion q) {
		if (q == null) return plainGray("(null)");
		return plainGray("(x=")
			.append(Component.literal(String.format("%.4f", q.x)).withStyle(ChatFormatting.RED))
			.append(plainGray(", y="))
			.append(Component.literal(String.format("%.4f", q.y)).withStyle(ChatFormatting.GREEN))
			.append(plainGray(", z="))
			.append(Component.literal(String.format("%.4f", q.z)).withStyle(ChatFormatting.AQUA))
			.append(plainGray(", w="))
			.append(Component.literal(String.format("%.4f", q.w)).withStyle(ChatFormatting.LIGHT_PURPLE))
			.append(plainGray(")"));
	}

}
