/*
 * Runs the mibi game: GameEngine owns the mibis, particles and remembered danger spots, and
 * exposes score, combo, phase, lives and game-over as Compose state so the UI recomposes when they
 * change. The caller should invoke initialize once with a real size and then update every frame.
 * Each frame advances the phase clock, fades particles and memories, reassigns guardian
 * protection, and then runs a fixed chain of steering steps on each living mibi before moving it.
 * Between frames, pointerMove, pointerLeave and touch feed input. Touch turns a tap into a
 * guardian block, shield pop, teleport, kill or miss, and the profile and danger memories it
 * updates shape later steering.
 */
package com.zennevik.mibis.game

import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import com.zennevik.mibis.learning.LearningEngine
import com.zennevik.mibis.learning.PlayerProfile
import com.zennevik.mibis.mibi.Mibi
import com.zennevik.mibis.mibi.MibiExpression
import com.zennevik.mibis.mibi.MibiFactory
import com.zennevik.mibis.mibi.MibiType
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

class GameEngine {

    /**
     * Dead mibis stay in this list with alive set to false, and nothing in this class removes
     * them, so every pass filters on alive first.
     */
    val mibis = mutableListOf<Mibi>()
    val particles = mutableListOf<MibiParticle>()
    /**
     * Ordered oldest first; rememberDanger drops index 0 once the list grows past
     * GameConfig.DANGER_MEMORY_SIZE.
     */
    val dangerMemories = mutableListOf<DangerMemory>()

    val playerProfile = PlayerProfile()

    var score by mutableLongStateOf(0L)
        private set

    var combo by mutableIntStateOf(0)
        private set

    var phase by mutableIntStateOf(1)
        private set

    var evolutionNoticeFrames by mutableIntStateOf(0)
        private set

    var evolvedThisPhase by mutableIntStateOf(0)
        private set

    var hitSoundSequence by mutableIntStateOf(0)
        private set

    /**
     * Refilled to 7 at every phase change by advancePhase.
     */
    var lives by mutableIntStateOf(7)
        private set

    var gameOver by mutableStateOf(false)
        private set

    /**
     * One step per four combo hits, capped at 8: combo 0–3 gives 1, combo 4–7 gives 2, and combo
     * 28 or more gives 8.
     */
    val multiplier: Int
        get() = (combo / 4 + 1).coerceAtMost(8)

    /**
     * Rounds the time left in the current phase up to whole seconds by adding 999 before dividing,
     * so 1,500 ms left shows 2 and exactly 1,000 ms shows 1.
     */
    val phaseSecondsRemaining: Int
        get() = ((GameConfig.PHASE_DURATION_MILLIS - phaseElapsedMillis % GameConfig.PHASE_DURATION_MILLIS + 999L) / 1_000L).toInt().coerceIn(0, 120)

    /**
     * Fraction of the current phase already elapsed, from 0 up to just under 1; it wraps back to 0
     * at each phase boundary.
     */
    val phaseProgress: Float
        get() = (phaseElapsedMillis % GameConfig.PHASE_DURATION_MILLIS) / GameConfig.PHASE_DURATION_MILLIS.toFloat()

    private val touchAnalyzer = TouchAnalyzer()
    private val learningEngine = LearningEngine()

    private var pointerPosition: Offset? = null
    private var pointerVelocity = Offset.Zero
    private var pointerActive = false
    /**
     * Refreshed only in update, so touch and the shield and teleport timers work from the last
     * frame's clock reading.
     */
    private var currentTimeMillis = 0L
    /**
     * A value of 0 means update has not run yet; the first update stores its clock reading here.
     */
    private var gameStartedAtMillis = 0L
    /**
     * Counts update calls; evolve uses it for shield timing and dodgePointer uses it to alternate
     * the dodge side.
     */
    private var elapsedFrames = 0L

    private var lastKnownWidth = 1f
    private var lastKnownHeight = 1f
    /**
     * Reset by any hit; the tenth miss in a row costs one life.
     */
    private var consecutiveMisses = 0
    private var playableTop = 0f

    /**
     * Measures time since the first update across all phases, not within one phase; the getters
     * above take it modulo the phase length.
     */
    private val phaseElapsedMillis: Long
        get() = (currentTimeMillis - gameStartedAtMillis).coerceAtLeast(0L)

    fun initialize(width: Float, height: Float, topInset: Float = 0f) {
        // Spawns only once: any later call, or a call with a size of 1 or less, leaves the
        // population untouched.
        if (mibis.isNotEmpty() || width <= 1f || height <= 1f) return
        lastKnownWidth = width
        lastKnownHeight = height
        playableTop = topInset

        repeat(GameConfig.INITIAL_MIBIS) { mibis.add(createEvolvedMibi(width, height)) }
    }

    fun update(width: Float, height: Float, topInset: Float = playableTop) {
        if (width <= 1f || height <= 1f) return
        lastKnownWidth = width
        lastKnownHeight = height
        playableTop = topInset
        // elapsedRealtime is monotonic, so wall-clock changes do not shift phase timing or shield
        // expiry.
        currentTimeMillis = SystemClock.elapsedRealtime()
        if (gameStartedAtMillis == 0L) gameStartedAtMillis = currentTimeMillis
        elapsedFrames++

        if (evolutionNoticeFrames > 0) evolutionNoticeFrames--

        val targetPhase = (phaseElapsedMillis / GameConfig.PHASE_DURATION_MILLIS).toInt() + 1
        if (targetPhase != phase) advancePhase(targetPhase)

        updateParticles()
        // Memories fade slowly but never drop below 0.35, so they only disappear when the size cap
        // evicts them.
        dangerMemories.forEach { it.strength = (it.strength - 0.00008f).coerceAtLeast(0.35f) }
        // Runs before the per-mibi loop, so guardian links are based on the shield energy that the
        // previous frame's updateShield computed.
        updateGroupProtection()

        // Order matters here. evolve may start a shield that updateShield then turns into energy,
        // the steering steps add to velocity, dodgePointer overwrites most of it, and limitSpeed
        // clamps the result before moveAndBounce applies it.
        mibis.filter { it.alive }.forEach { mibi ->
            evolve(mibi)
            updateShield(mibi)
            updateFace(mibi)
            learningEngine.applyLearning(mibi, playerProfile, width, height)
            avoidRememberedDanger(mibi)
            updateReaction(mibi)
            addOrganicMovement(mibi)
            if (pointerActive) dodgePointer(mibi)
            limitSpeed(mibi)
            moveAndBounce(mibi, width, height, playableTop)
        }

        // Decays the smoothed pointer movement each frame, so after ten still frames about 0.14 of
        // it remains.
        pointerVelocity *= 0.82f
    }

    fun pointerMove(position: Offset, movement: Offset) {
        pointerPosition = position
        // Exponential smoothing that weights the newest movement at 65%.
        pointerVelocity = pointerVelocity * 0.35f + movement * 0.65f
        pointerActive = true

        mibis.filter { it.alive }.forEach { mibi ->
            val d = distance(mibi.position, position)
            // Mibis within 420 px look at the pointer for 12 frames, and each move event renews
            // that.
            if (d < 420f) {
                mibi.attentionTarget = position
                mibi.attentionTime = 12f
            }
        }
    }

    fun pointerLeave() {
        pointerActive = false
        pointerPosition = null
        pointerVelocity = Offset.Zero
    }

    /**
     * Resolves one tap against the single nearest living mibi, however far away it is.
     */
    fun touch(position: Offset, width: Float, height: Float) {
        touchAnalyzer.registerTouch(position, width, height, playerProfile)

        // Because this is an equality check, the shield-all burst fires only on the touch where
        // the count equals the unlock value.
        if (playerProfile.totalTouches == GameConfig.SHIELD_UNLOCK_TOUCHES) {
            mibis.filter { it.alive }.forEach { mibi -> activateShield(mibi) }
        }

        val target = mibis
            .filter { it.alive }
            .minByOrNull { distance(position, it.position) }

        // The hit zone is 0.58 × size around the centre; a mibi of size 100 is hit by taps within
        // 58 px.
        val hit = target != null && distance(position, target.position) < target.size * 0.58f

        // Only an outright kill raises combo. Guardian blocks, shield pops and teleports score
        // without touching combo or lives, and a miss resets combo.
        if (target != null && hit) {
            consecutiveMisses = 0
            hitSoundSequence++
            // A shielded neighbour absorbs the hit for the mibi it protects
            val guardian = target.protectedById
                ?.let { guardianId -> mibis.firstOrNull { it.alive && it.id == guardianId && it.shieldEnergy > 0f } }

            // Score scales with phase and multiplier. At phase 2 with multiplier 3, a guardian
            // block scores 120, a shield pop or teleport 150, and a kill 600 plus the fear bonus.
            if (guardian != null) {
                score += 20L * phase * multiplier
                guardian.shieldEnergy = 0f
                guardian.shieldExpiresAtMillis = 0L
                target.protectedById = null
                createShieldBurst(guardian)
                alertAll(position, target.id)
            } else if (target.shieldEnergy > 0f) {
                score += 25L * phase * multiplier
                target.shieldEnergy = 0f
                target.shieldTimeFrames = 0f
                target.shieldExpiresAtMillis = 0L
                // Knocks the target straight away from the tap at speed 11; limitSpeed trims this
                // on the next frame.
                target.velocity = normalized(target.position - position) * 11f
                target.expression = MibiExpression.SCARED
                target.reactionTime = 80f
                createShieldBurst(target)
                rememberDanger(target.position, 0.75f)
                alertAll(target.position, target.id)
            } else if (target.evolutionStage >= 3 && currentTimeMillis >= target.teleportReadyAtMillis) {
                score += 25L * phase * multiplier
                teleportAway(target, position, width, height)
                rememberDanger(position, 0.9f)
                alertAll(position, target.id)
            } else {
                target.alive = false
                playerProfile.successfulTouches++
                combo++
                score += 100L * phase * multiplier + (target.fear * 100).toLong()

                playerProfile.aggression += 0.05f
                playerProfile.impulsiveness += 0.02f

                createDisintegration(target)
                rememberDanger(target.position, 1f)
                alertAll(target.position, target.id)
                // The dead mibi is replaced at once, so a kill never shrinks the living
                // population.
                mibis.add(createEvolvedMibi(width, height))
            }
        } else {
            combo = 0
            consecutiveMisses++
            if (consecutiveMisses >= 10) {
                consecutiveMisses = 0
                lives = (lives - 1).coerceAtLeast(0)
                if (lives == 0) gameOver = true
            }
            rememberDanger(position, 0.35f)
            reactToMiss(position)
        }
    }

    private fun createEvolvedMibi(width: Float, height: Float): Mibi {
        val mibi = MibiFactory.create(width, height)
        // Once shields are unlocked, newborn mibis with even ids start shielded.
        if (playerProfile.totalTouches >= GameConfig.SHIELD_UNLOCK_TOUCHES && mibi.id % 2L == 0L) activateShield(mibi)
        // Newborns start one stage below the phase number: phase 1 gives stage 0, and phase 5 or
        // later gives the cap of 4.
        mibi.evolutionStage = (phase - 1).coerceAtMost(4)
        evolve(mibi)
        return mibi
    }

    /**
     * Runs on every living mibi every frame.
     */
    private fun evolve(mibi: Mibi) {
        mibi.hasWings = true
        // Every 480th frame, unshielded mibis whose id modulo 3 matches the frame count modulo 3
        // get a shield. At frame 960 that means ids divisible by 3.
        if (playerProfile.totalTouches >= GameConfig.SHIELD_UNLOCK_TOUCHES && mibi.shieldEnergy <= 0f && mibi.id % 3L == (elapsedFrames % 3L) && elapsedFrames % 480L == 0L) {
            activateShield(mibi)
        }
        // During the first ten frames, an unlocked profile shields each mibi passing through here.
        if (playerProfile.totalTouches >= GameConfig.SHIELD_UNLOCK_TOUCHES && elapsedFrames < 10L) activateShield(mibi)
    }

    /**
     * Energy is the fraction of GameConfig.FORCE_FIELD_DURATION_MILLIS still left, so a shield
     * with half its duration remaining reads 0.5. Once the shield expires, both fields are zeroed.
     */
    private fun updateShield(mibi: Mibi) {
        if (mibi.shieldExpiresAtMillis > currentTimeMillis) {
            val remainingMillis = mibi.shieldExpiresAtMillis - currentTimeMillis
            mibi.shieldEnergy = (remainingMillis.toFloat() / GameConfig.FORCE_FIELD_DURATION_MILLIS).coerceIn(0f, 1f)
        } else {
            mibi.shieldEnergy = 0f
            mibi.shieldExpiresAtMillis = 0L
        }
    }

    /**
     * Calling this on an already shielded mibi restarts it at full length.
     */
    private fun activateShield(mibi: Mibi) {
        mibi.shieldEnergy = 1f
        mibi.shieldTimeFrames = GameConfig.FORCE_FIELD_DURATION_FRAMES
        mibi.shieldExpiresAtMillis = currentTimeMillis + GameConfig.FORCE_FIELD_DURATION_MILLIS
    }

    // Each evolved, shielded mibi protects its nearest unshielded neighbour within range
    private fun updateGroupProtection() {
        // Links are cleared and rebuilt every frame, so a guardian that loses its shield stops
        // protecting right away. Guardians claim in list order; each takes at most one mibi, and
        // no mibi is claimed twice.
        val living = mibis.filter { it.alive }
        living.forEach { it.protectedById = null }
        val guardians = living.filter { it.evolutionStage >= 2 && it.shieldEnergy > 0f }
        guardians.forEach { guardian ->
            living
                .filter { it.id != guardian.id && it.shieldEnergy <= 0f && it.protectedById == null }
                .minByOrNull { distance(it.position, guardian.position) }
                ?.takeIf { distance(it.position, guardian.position) < 220f }
                ?.protectedById = guardian.id
        }
    }

    /**
     * Moves the mibi 240 px horizontally and 190 px vertically along the direction away from the
     * tap, adds random jitter, and clamps it to stay one size inside the screen edges.
     */
    private fun teleportAway(mibi: Mibi, danger: Offset, width: Float, height: Float) {
        val old = mibi.position
        val away = normalized(mibi.position - danger)
        mibi.position = Offset(
            x = (mibi.position.x + away.x * 240f + Random.nextFloat() * 90f - 45f).coerceIn(mibi.size, width - mibi.size),
            y = (mibi.position.y + away.y * 190f + Random.nextFloat() * 80f - 40f).coerceIn(mibi.size, height - mibi.size)
        )
        // The cooldown shrinks by 180 ms per phase, from 6,620 ms at phase 1 down to the 3,200 ms
        // floor, which is reached at phase 20.
        mibi.teleportReadyAtMillis = currentTimeMillis + (6_800L - phase * 180L).coerceAtLeast(3_200L)
        mibi.velocity = away * 5f

        // Even-indexed particles appear at the old spot and odd-indexed ones at the destination,
        // so the effect marks both ends of the jump.
        repeat(26) { index ->
            val source = if (index % 2 == 0) old else mibi.position
            particles.add(
                MibiParticle(
                    position = source,
                    velocity = Offset(Random.nextFloat() * 6f - 3f, Random.nextFloat() * 6f - 3f),
                    life = 0.8f,
                    size = Random.nextFloat() * 3f + 3f,
                    color = Color(if (index % 3 == 0) 0xFFD88CFF else 0xFF72EFFF)
                )
            )
        }
    }

    /**
     * Resets combo, lives and the miss streak, and strengthens every danger memory by 18%, capped
     * at 1.5.
     */
    private fun advancePhase(newPhase: Int) {
        phase = newPhase
        combo = 0
        lives = 7
        consecutiveMisses = 0
        evolvedThisPhase = 0
        dangerMemories.forEach { it.strength = (it.strength * 1.18f).coerceAtMost(1.5f) }

        val alive = mibis.filter { it.alive }
        alive.forEachIndexed { index, mibi ->
            val chosen = (phase + index) % 2 == 0 || mibi.id % phase.toLong().coerceAtLeast(1L) == 0L
            if (chosen) {
                mibi.evolutionStage = (mibi.evolutionStage + 1).coerceAtMost(4)
                mibi.hasWings = true
                evolvedThisPhase++
                if (mibi.evolutionStage >= 1) activateShield(mibi)
                mibi.reactionTime = 180f
                mibi.expression = MibiExpression.HAPPY
            }
        }

        // Population target is GameConfig.INITIAL_MIBIS plus one per two phases, capped at
        // GameConfig.MAX_ACTIVE_MIBIS. This only tops up the population and never removes mibis.
        val targetPopulation = (GameConfig.INITIAL_MIBIS + (phase - 1) / 2).coerceAtMost(GameConfig.MAX_ACTIVE_MIBIS)
        val alivePopulation = mibis.count { it.alive }
        repeat((targetPopulation - alivePopulation).coerceAtLeast(0)) {
            mibis.add(createEvolvedMibi(lastKnownWidth, lastKnownHeight))
        }

        // Counted down by one in each update.
        evolutionNoticeFrames = 240
    }

    private fun updateFace(mibi: Mibi) {
        // Blink cycle wraps every 190 frames.
        mibi.blinkPhase = (mibi.blinkPhase + 1f) % 190f
        mibi.wingPhase += 0.24f

        if (mibi.attentionTime > 0f) {
            mibi.attentionTime--
            mibi.attentionTarget?.let { target -> mibi.gazeDirection = normalized(target - mibi.position) }
        } else {
            // With nothing to watch, the gaze drifts with wanderPhase. The vertical component runs
            // at 0.7 of the horizontal rate, and the vector is not normalised.
            mibi.gazeDirection = Offset(cos(mibi.wanderPhase * 0.42f), sin(mibi.wanderPhase * 0.42f * 0.7f))
            mibi.attentionTarget = null
        }
    }

    private fun dodgePointer(mibi: Mibi) {
        val pointer = pointerPosition ?: return
        // How far ahead the pointer's movement is anticipated
        val projection = when {
            playerProfile.totalTouches >= GameConfig.ADVANCED_DODGE_TOUCHES -> 4f
            mibi.hasWings -> 3.2f
            playerProfile.totalTouches >= 6 -> 2.6f
            else -> 1.8f
        }
        val predictedPointer = pointer + pointerVelocity * projection
        val away = mibi.position - predictedPointer
        val d = away.getDistance()
        // Awareness widens by 5 px per touch, up to 30 touches (+150 px).
        val awareness = GameConfig.POINTER_AWARENESS_DISTANCE + playerProfile.totalTouches.coerceAtMost(30) * 5f

        if (d < awareness && d != 0f) {
            val urgency = 1f - d / awareness
            val direct = away / d
            // The sideways dodge direction flips every 45 frames, and mibis with opposite id
            // parity turn opposite ways.
            val turnSign = if ((mibi.id + elapsedFrames / 45L) % 2L == 0L) 1f else -1f
            val perpendicular = Offset(-direct.y * turnSign, direct.x * turnSign)
            // Blends 62% straight away from the pointer with 38% sideways. The result is not unit
            // length, and limitSpeed bounds the final speed.
            val evadeDirection = direct * 0.62f + perpendicular * 0.38f
            val evasiveStrength = if (mibi.hasWings) 1.28f else 1f
            // Keeps 38% of the old velocity, so the dodge overrides earlier steering while still
            // carrying some momentum. urgency is 1 at the predicted pointer and falls to 0 at the
            // awareness edge.
            mibi.velocity = mibi.velocity * 0.38f + evadeDirection * (GameConfig.POINTER_DODGE_STRENGTH * urgency * evasiveStrength)
            mibi.fear = (mibi.fear + 0.04f * urgency).coerceAtMost(GameConfig.MAX_FEAR)
            mibi.expression = if (d < 170f) MibiExpression.SCARED else MibiExpression.WATCHING
            mibi.reactionTime = 30f
        }
    }

    /**
     * Every living mibi except the one hit flees from the hit point. Proximity is clamped to at
     * least 0.15, so even distant mibis react.
     */
    private fun alertAll(hitPosition: Offset, hitId: Long) {
        mibis.filter { it.alive && it.id != hitId }.forEach { mibi ->
            mibi.attentionTarget = hitPosition
            mibi.attentionTime = 75f
            mibi.expression = MibiExpression.WATCHING
            mibi.reactionTime = 95f
            val away = mibi.position - hitPosition
            val d = away.getDistance().coerceAtLeast(1f)
            val proximity = (1f - d / GameConfig.HIT_REACTION_DISTANCE).coerceIn(0.15f, 1f)
            val direction = away / d
            val personalitySpeed = when (mibi.type) {
                MibiType.PIPO -> 9.0f
                MibiType.LUMI -> 7.5f
                MibiType.BUMBO -> 6.0f
                MibiType.TIKI -> 11.0f
                MibiType.MIMI -> 8.5f
            }
            // For example, a TIKI at half of GameConfig.HIT_REACTION_DISTANCE gets proximity 0.5,
            // so its speed is 11 × 0.5 + 2.5 = 8 and its fear rises by 0.15.
            mibi.velocity = direction * (personalitySpeed * proximity + 2.5f)
            mibi.fear = (mibi.fear + 0.30f * proximity).coerceAtMost(GameConfig.MAX_FEAR)
        }
    }

    private fun rememberDanger(position: Offset, strength: Float) {
        // A hit within 100 px of an existing memory reinforces it by 40% of the new strength
        // instead of adding an entry. Two kills at one spot take 1.0 to 1.4, and a third hits the
        // 1.5 cap.
        val existing = dangerMemories.minByOrNull { distance(it.position, position) }
        if (existing != null && distance(existing.position, position) < 100f) {
            existing.strength = (existing.strength + strength * 0.4f).coerceAtMost(1.5f)
        } else {
            dangerMemories.add(DangerMemory(position, strength))
            if (dangerMemories.size > GameConfig.DANGER_MEMORY_SIZE) dangerMemories.removeAt(0)
        }
    }

    private fun avoidRememberedDanger(mibi: Mibi) {
        dangerMemories.forEach { danger ->
            val away = mibi.position - danger.position
            val d = away.getDistance()
            // Distances under 1 px are skipped to avoid dividing by nearly zero.
            if (d in 1f..GameConfig.DANGER_MEMORY_RADIUS) {
                // At half of GameConfig.DANGER_MEMORY_RADIUS with strength 1, force is 0.5, so the
                // push is 0.16 + 0.125 = 0.285 per frame and the mibi turns WATCHING.
                val force = (1f - d / GameConfig.DANGER_MEMORY_RADIUS) * danger.strength
                mibi.velocity = mibi.velocity + (away / d) * (0.16f + force * 0.25f)
                if (force > 0.45f) mibi.expression = MibiExpression.WATCHING
            }
        }
    }

    private fun createDisintegration(mibi: Mibi) {
        val color = colorFor(mibi)
        repeat(34) { index ->
            val angle = (index / 34f) * 6.283f + Random.nextFloat() * 0.28f
            val speed = Random.nextFloat() * 8f + 2.5f
            particles.add(
                MibiParticle(
                    position = mibi.position + Offset(cos(angle), sin(angle)) * Random.nextFloat() * mibi.size * 0.35f,
                    velocity = Offset(cos(angle), sin(angle)) * speed,
                    life = 1f,
                    size = Random.nextFloat() * 7f + 2.5f,
                    color = color
                )
            )
        }
    }

    private fun createShieldBurst(mibi: Mibi) {
        val shieldColor = Color(0xFF62D9FF)
        repeat(20) { index ->
            val angle = (index / 20f) * 6.283f
            particles.add(
                MibiParticle(
                    position = mibi.position + Offset(cos(angle), sin(angle)) * mibi.size * 0.65f,
                    velocity = Offset(cos(angle), sin(angle)) * 4f,
                    life = 0.75f,
                    size = 4f,
                    color = shieldColor
                )
            )
        }
    }

    /**
     * Applies drag of 0.94 and a downward pull of 0.06 per frame. Life drops by 0.025, so a life
     * of 1 lasts 40 frames and a life of 0.75 lasts 30.
     */
    private fun updateParticles() {
        for (particle in particles) {
            particle.position += particle.velocity
            particle.velocity *= 0.94f
            particle.velocity += Offset(0f, 0.06f)
            particle.life -= 0.025f
        }
        particles.removeAll { it.life <= 0f }
    }

    private fun reactToMiss(position: Offset) {
        mibis.filter { it.alive }.forEach { mibi ->
            val away = mibi.position - position
            val d = away.getDistance().coerceAtLeast(1f)
            // A missed tap pushes mibis within 300 px away by 5 and makes them watch the spot.
            if (d < 300f) {
                mibi.velocity = mibi.velocity + (away / d) * 5f
                mibi.attentionTarget = position
                mibi.attentionTime = 35f
                mibi.expression = MibiExpression.WATCHING
                mibi.reactionTime = 35f
            }
        }
    }

    private fun updateReaction(mibi: Mibi) {
        // While reactionTime is counting down, fear holds steady and the set expression stays.
        // Afterwards fear decays by 0.0035 per frame, so fear 1 takes about 286 frames to reach 0.
        if (mibi.reactionTime > 0f) {
            mibi.reactionTime--
        } else {
            mibi.fear = (mibi.fear - 0.0035f).coerceAtLeast(0f)
            if (mibi.fear > 0.40f) mibi.expression = MibiExpression.WATCHING
            else mibi.expression = MibiExpression.CURIOUS
        }
    }

    private fun addOrganicMovement(mibi: Mibi) {
        // The step varies with id modulo 7, from 0.035 to 0.044, so mibis of the same type drift
        // out of sync.
        val step = 0.035f + (mibi.id % 7L) * 0.0015f
        mibi.wanderPhase += step
        val personalityStrength = when (mibi.type) {
            MibiType.PIPO -> 1.20f
            MibiType.LUMI -> 0.85f
            MibiType.BUMBO -> 0.70f
            MibiType.TIKI -> 1.50f
            MibiType.MIMI -> 1.05f
        }
        // Different horizontal and vertical frequencies make the wander path loop rather than
        // repeat a straight line.
        mibi.velocity += Offset(
            cos(mibi.wanderPhase),
            sin(mibi.wanderPhase * 1.37f)
        ) * (GameConfig.WANDER_STRENGTH * personalityStrength * 1.7f)
    }

    private fun limitSpeed(mibi: Mibi) {
        val wingBoost = if (mibi.hasWings) 1f else 0f
        // The cap grows by up to the mibi's fear, plus 1 for wings.
        val maxSpeed = GameConfig.MAX_SPEED + mibi.fear * 1.0f + wingBoost
        val speed = mibi.velocity.getDistance()
        if (speed > maxSpeed) mibi.velocity = mibi.velocity / speed * maxSpeed
        // Nudge slow mibis so they never stand still
        if (speed < 3.1499999f) {
            val direction = if (speed > 0.1f) mibi.velocity / speed else Offset(cos(mibi.wanderPhase), sin(mibi.wanderPhase))
            mibi.velocity += direction * 0.20f
        }
    }

    /**
     * On crossing a wall, the velocity on that axis is reflected and the step is recomputed from
     * the old position, then clamped. The top wall sits at topInset + radius.
     */
    private fun moveAndBounce(mibi: Mibi, width: Float, height: Float, topInset: Float) {
        val radius = mibi.size / 2f
        val minY = topInset + radius
        var newX = mibi.position.x + mibi.velocity.x
        var newY = mibi.position.y + mibi.velocity.y

        if (newX < radius || newX > width - radius) {
            mibi.velocity = Offset(-mibi.velocity.x, mibi.velocity.y)
            newX = (mibi.position.x + mibi.velocity.x).coerceIn(radius, width - radius)
        }

        if (newY < minY || newY > height - radius) {
            mibi.velocity = Offset(mibi.velocity.x, -mibi.velocity.y)
            newY = (mibi.position.y + mibi.velocity.y).coerceIn(minY, height - radius)
        }

        mibi.position = Offset(newX, newY)
    }

    /**
     * Disintegration particles take the colour of the mibi's type.
     */
    private fun colorFor(mibi: Mibi): Color = when (mibi.type) {
        MibiType.PIPO -> Color(0xFFC98B58)
        MibiType.LUMI -> Color(0xFFE6C27A)
        MibiType.BUMBO -> Color(0xFF9D7254)
        MibiType.TIKI -> Color(0xFFB59A72)
        MibiType.MIMI -> Color(0xFFD8A7A7)
    }

    private fun distance(first: Offset, second: Offset): Float = (first - second).getDistance()

    private fun normalized(offset: Offset): Offset {
        val length = offset.getDistance()
        // Returns a fixed rightward direction for near-zero vectors, so callers always get a
        // usable direction even when two positions coincide.
        return if (length <= 0.001f) Offset(1f, 0f) else offset / length
    }
}
