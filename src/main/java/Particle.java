/**
 * One particle of a spell burst; velocities are fixed-point (see GameScene.spawnParticles).
 */
public class Particle {
    int x, y, vx, vy, gravity, life, decay;
}
