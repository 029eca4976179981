/*
 * Asks the server to load chunks ahead of moving players by adding short-lived radius-0 tickets.
 * At the end of each server tick it first removes tickets whose tracked expiry has passed. Then,
 * if warmup is enabled, it walks each level and each non-spectator player, spending a shared
 * per-tick budget and a per-player cap on chunks not yet loaded. Per-player state decides when a
 * player is due again, from dimension, chunk, heading and a cooldown. Static maps keep cooldowns,
 * live tickets and player states between ticks, and nothing runs until register hooks the tick and
 * stop events.
 */
package com.pritavio.greenmanchunksload.server;

import com.pritavio.greenmanchunksload.GreenManChunksLoad;
import com.pritavio.greenmanchunksload.config.GreenManConfig;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class ServerChunkWarmupManager {
    /**
     * The same radius is used to add and to remove a ticket, so each removal targets the ticket
     * that was added.
     */
    private static final int WARMUP_TICKET_RADIUS = 0;
    /**
     * Upper bound on how long one warmup ticket is tracked, and the timeout of the ticket type
     * below.
     */
    private static final int WARMUP_TICKET_TIMEOUT_TICKS = 80;
    /**
     * A player state not refreshed for this many ticks is dropped by the sweep that runs every 256
     * ticks.
     */
    private static final int PLAYER_STATE_TTL_TICKS = 1200;
    /**
     * Squared horizontal speed. It decides both whether a player counts as moving and whether
     * velocity or look direction gives the heading.
     */
    private static final double MIN_MOVEMENT_SPEED_SQR = 0.004D;
    /**
     * Both headings are unit-length horizontal vectors, so a dot product below 0.65 means a turn
     * of more than about 49 degrees.
     */
    private static final double MIN_DIRECTION_DOT_FOR_REUSE = 0.65D;
    /**
     * Registered in the static initializer, so the type exists as soon as the class loads, for
     * example through register.
     */
    private static final TicketType WARMUP_TICKET_TYPE = Registry.register(
            BuiltInRegistries.TICKET_TYPE,
            Identifier.fromNamespaceAndPath(GreenManChunksLoad.MOD_ID, "chunk_warmup"),
            new TicketType(WARMUP_TICKET_TIMEOUT_TICKS, 18)
    );
    /**
     * Values are expiry ticks: a key in RECENT_REQUESTS blocks re-requesting that chunk, and a key
     * in ACTIVE_TICKETS marks a ticket to remove at that tick. All three maps are touched only
     * from the end-of-tick handler, and cleared when a server stops, since a server started later
     * counts its ticks from zero again.
     */
    private static final Map<WarmupKey, Integer> RECENT_REQUESTS = new HashMap<>();
    private static final Map<WarmupKey, Integer> ACTIVE_TICKETS = new HashMap<>();
    /**
     * Keyed by player UUID across all dimensions; each entry is kept alive through staleAfterTick.
     */
    private static final Map<UUID, PlayerWarmupState> PLAYER_STATES = new HashMap<>();

    private ServerChunkWarmupManager() {
    }

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(ServerChunkWarmupManager::onEndServerTick);
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            RECENT_REQUESTS.clear();
            ACTIVE_TICKETS.clear();
            PLAYER_STATES.clear();
        });
    }

    private static void onEndServerTick(MinecraftServer server) {
        int tickCount = server.getTickCount();
        // Cleanup runs before the enabled check, so tickets issued before warmup was switched off
        // are still removed.
        cleanupExpiredTickets(server, tickCount);

        if (!GreenManConfig.ENABLE_CHUNK_WARMUP.get()) {
            return;
        }
        // Expired cooldowns are swept only every 32 ticks. Until the sweep, containsKey keeps
        // blocking a chunk for up to 31 ticks past its expiry.
        if ((tickCount & 31) == 0) {
            RECENT_REQUESTS.entrySet().removeIf(entry -> entry.getValue() <= tickCount);
        }
        if ((tickCount & 255) == 0) {
            PLAYER_STATES.entrySet().removeIf(entry -> entry.getValue().staleAfterTick <= tickCount);
        }
        // A single budget is shared by all levels: each level returns what is left, and the loop
        // stops once nothing remains.
        int globalBudget = GreenManConfig.WARMUP_MAX_CHUNKS_PER_TICK.get();
        for (ServerLevel serverLevel : server.getAllLevels()) {
            if (globalBudget <= 0) {
                return;
            }
            globalBudget = warmupLevel(serverLevel, tickCount, globalBudget);
        }
    }

    private static int warmupLevel(ServerLevel serverLevel, int tickCount, int globalBudget) {
        ServerChunkCache chunkSource = serverLevel.getChunkSource();
        // A level that is already busy is skipped with the budget untouched, which leaves it for
        // later levels.
        if (chunkSource.getPendingTasksCount() >= GreenManConfig.SERVER_PENDING_TASK_SOFT_CAP.get()) {
            return globalBudget;
        }

        for (ServerPlayer player : serverLevel.players()) {
            if (globalBudget <= 0) {
                return 0;
            }
            if (player.isSpectator()) {
                continue;
            }

            Vec3 facing = preferredDirection(player);
            // shouldWarmupPlayer also updates the player's state, so it runs only for
            // non-spectators and only while budget remains.
            if (!shouldWarmupPlayer(serverLevel.dimension(), player, facing, tickCount)) {
                continue;
            }

            int issuedForPlayer = 0;
            // Candidates arrive best-first, and this loop stops at the per-player cap or when the
            // shared budget runs out.
            for (ChunkCandidate candidate : candidatesFor(player, facing)) {
                if (issuedForPlayer >= GreenManConfig.WARMUP_CHUNKS_PER_PLAYER.get() || globalBudget <= 0) {
                    break;
                }
                // The cap is checked again for each candidate. Reaching it ends this level's pass
                // and skips its remaining players.
                if (chunkSource.getPendingTasksCount() >= GreenManConfig.SERVER_PENDING_TASK_SOFT_CAP.get()) {
                    return globalBudget;
                }
                WarmupKey warmupKey = new WarmupKey(serverLevel.dimension(), candidate.pos.pack());
                // Chunks still in cooldown or already present are skipped without spending budget.
                if (RECENT_REQUESTS.containsKey(warmupKey) || chunkSource.hasChunk(candidate.pos.x(), candidate.pos.z())) {
                    continue;
                }
                chunkSource.addTicketWithRadius(WARMUP_TICKET_TYPE, candidate.pos, WARMUP_TICKET_RADIUS);
                RECENT_REQUESTS.put(warmupKey, tickCount + GreenManConfig.WARMUP_COOLDOWN_TICKS.get());
                // The ticket is tracked for at most 80 ticks even if the cooldown is longer. For
                // example, with a cooldown of 200 the ticket is removed at tick+80, but
                // re-requests stay blocked until tick+200.
                ACTIVE_TICKETS.put(warmupKey, tickCount + activeTicketTicks());
                issuedForPlayer++;
                globalBudget--;
            }
        }
        return globalBudget;
    }

    /**
     * Removes each ticket whose expiry tick has been reached. If its dimension no longer has a
     * level, the entry is dropped without a removal call.
     */
    private static void cleanupExpiredTickets(MinecraftServer server, int tickCount) {
        if (ACTIVE_TICKETS.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<WarmupKey, Integer>> iterator = ACTIVE_TICKETS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<WarmupKey, Integer> entry = iterator.next();
            if (entry.getValue() > tickCount) {
                continue;
            }
            ServerLevel serverLevel = server.getLevel(entry.getKey().dimension);
            if (serverLevel != null) {
                serverLevel.getChunkSource().removeTicketWithRadius(
                        WARMUP_TICKET_TYPE,
                        ChunkPos.unpack(entry.getKey().chunkPos),
                        WARMUP_TICKET_RADIUS
                );
            }
            iterator.remove();
        }
    }

    /**
     * With a short cooldown such as 20, the ticket is removed at tick+20, so it never outlives its
     * cooldown entry.
     */
    private static int activeTicketTicks() {
        return Math.min(GreenManConfig.WARMUP_COOLDOWN_TICKS.get(), WARMUP_TICKET_TIMEOUT_TICKS);
    }

    /**
     * Returns true when the player is due for warmup, and only then records the dimension, chunk,
     * heading and next due tick.
     */
    private static boolean shouldWarmupPlayer(ResourceKey<Level> dimension, ServerPlayer player, Vec3 direction, int tickCount) {
        // The TTL is refreshed on every call, even when this returns false.
        PlayerWarmupState state = PLAYER_STATES.computeIfAbsent(player.getUUID(), ignored -> new PlayerWarmupState());
        state.staleAfterTick = tickCount + PLAYER_STATE_TTL_TICKS;
        long chunkPos = player.chunkPosition().pack();
        // A fresh state has no dimension, so a newly seen player always qualifies.
        boolean dimensionChanged = state.dimension == null || !state.dimension.equals(dimension);
        boolean chunkChanged = state.chunkPos != chunkPos;
        boolean directionChanged = state.hasDirection
                && directionDot(state.directionX, state.directionZ, direction) < MIN_DIRECTION_DOT_FOR_REUSE;
        // A squared speed of 0.004 is about 0.063 blocks per tick.
        boolean movedEnoughForWarmup = horizontalSpeedSqr(player) > MIN_MOVEMENT_SPEED_SQR;
        boolean cooldownReady = tickCount >= state.nextWarmupTick;

        // With the same dimension, chunk and heading, the player must be both moving and past the
        // cooldown.
        if (!dimensionChanged && !chunkChanged && !directionChanged && (!movedEnoughForWarmup || !cooldownReady)) {
            return false;
        }
        // A turn alone does not bypass the cooldown; only a new chunk or dimension does. For
        // example, a turn at tick 10 with nextWarmupTick 15 returns false here.
        if (!cooldownReady && !dimensionChanged && !chunkChanged) {
            return false;
        }

        // Because state is saved only on success, the next turn is measured against the heading of
        // the last warmup.
        state.dimension = dimension;
        state.chunkPos = chunkPos;
        state.directionX = direction.x;
        state.directionZ = direction.z;
        state.hasDirection = true;
        state.nextWarmupTick = tickCount + GreenManConfig.WARMUP_INTERVAL_TICKS.get();
        return true;
    }

    private static double horizontalSpeedSqr(ServerPlayer player) {
        Vec3 velocity = player.getDeltaMovement();
        return velocity.x * velocity.x + velocity.z * velocity.z;
    }

    private static double directionDot(double previousX, double previousZ, Vec3 direction) {
        return previousX * direction.x + previousZ * direction.z;
    }

    /**
     * Builds a square of (2*radius+1)^2 chunks around a point pushed ahead of the player and
     * returns it sorted best-first.
     */
    private static List<ChunkCandidate> candidatesFor(ServerPlayer player, Vec3 facing) {
        ChunkPos center = player.chunkPosition();
        int ahead = GreenManConfig.WARMUP_AHEAD_DISTANCE.get();
        // For example, heading (0.6, 0, 0.8) with ahead 4 from chunk (10, 10) gives 2.4→2 and
        // 3.2→3, so the ahead center is (12, 13).
        int aheadX = center.x() + (int) Math.round(facing.x * ahead);
        int aheadZ = center.z() + (int) Math.round(facing.z * ahead);
        int radius = GreenManConfig.WARMUP_RADIUS.get();
        List<ChunkCandidate> candidates = new ArrayList<>();

        for (int z = -radius; z <= radius; z++) {
            for (int x = -radius; x <= radius; x++) {
                int chunkX = aheadX + x;
                int chunkZ = aheadZ + z;
                // The player's own chunk is never a candidate.
                if (chunkX == center.x() && chunkZ == center.z()) {
                    continue;
                }
                double centerOffsetX = chunkX - center.x();
                double centerOffsetZ = chunkZ - center.z();
                double aheadScore = centerOffsetX * facing.x + centerOffsetZ * facing.z;
                // With a positive ahead distance, only chunks strictly in front of the player's
                // chunk are kept. With ahead 0 this filter is off, so the whole square counts.
                if (ahead > 0 && aheadScore <= 0) {
                    continue;
                }
                double aheadCenterOffsetX = chunkX - aheadX;
                double aheadCenterOffsetZ = chunkZ - aheadZ;
                double distanceScoreAroundAheadCenter = aheadCenterOffsetX * aheadCenterOffsetX
                        + aheadCenterOffsetZ * aheadCenterOffsetZ;
                double distanceScoreAroundPlayer = centerOffsetX * centerOffsetX + centerOffsetZ * centerOffsetZ;
                candidates.add(new ChunkCandidate(
                        new ChunkPos(chunkX, chunkZ),
                        distanceScoreAroundAheadCenter,
                        aheadScore,
                        distanceScoreAroundPlayer
                ));
            }
        }
        // Nearest to the ahead center comes first; ties go to the chunk further forward, then to
        // the one nearest the player.
        candidates.sort(Comparator.comparingDouble(ChunkCandidate::aheadCenterDistanceScore)
                .thenComparing(Comparator.comparingDouble(ChunkCandidate::aheadScore).reversed())
                .thenComparingDouble(ChunkCandidate::playerDistanceScore));
        return candidates;
    }

    /**
     * Uses the horizontal velocity when moving, otherwise the horizontal look direction, otherwise
     * +Z. Each result has unit length.
     */
    private static Vec3 preferredDirection(ServerPlayer player) {
        Vec3 velocity = player.getDeltaMovement();
        Vec3 horizontalVelocity = new Vec3(velocity.x, 0.0D, velocity.z);
        if (horizontalVelocity.lengthSqr() > MIN_MOVEMENT_SPEED_SQR) {
            return horizontalVelocity.normalize();
        }

        Vec3 lookAngle = player.getLookAngle();
        Vec3 horizontalLook = new Vec3(lookAngle.x, 0.0D, lookAngle.z);
        // Looking almost straight up or down leaves a near-zero horizontal part, which cannot be
        // normalized reliably.
        if (horizontalLook.lengthSqr() > 0.0001D) {
            return horizontalLook.normalize();
        }

        return new Vec3(0.0D, 0.0D, 1.0D);
    }

    private static final class PlayerWarmupState {
        private ResourceKey<Level> dimension;
        private long chunkPos = Long.MIN_VALUE;
        private double directionX;
        private double directionZ;
        private boolean hasDirection;
        /**
         * Starts at 0, so the cooldown never blocks a new state.
         */
        private int nextWarmupTick;
        private int staleAfterTick;
    }

    /**
     * The dimension is part of the key, so the same coordinates in different dimensions are
     * tracked separately.
     */
    private record WarmupKey(ResourceKey<Level> dimension, long chunkPos) {
    }

    /**
     * Lower distance scores rank first, while a higher aheadScore ranks first.
     */
    private record ChunkCandidate(
            ChunkPos pos,
            double aheadCenterDistanceScore,
            double aheadScore,
            double playerDistanceScore
    ) {
    }
}
