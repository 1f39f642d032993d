/*
 * One-dimensional damped spring stepped with explicit Euler: velocity is updated from spring force
 * minus damping, then position from the new velocity.
 */
package app.pet;

public final class Spring {
    public float position;
    public float velocity;

    public final boolean isSettled(float target, float eps) {
        return Math.abs(target - position) < eps && Math.abs(velocity) < eps * 4.0f;
    }

    public final void step(float target, float dt, float k, float damping) {
        velocity += ((target - position) * k - damping * velocity) * dt;
        position += velocity * dt;
    }
}
