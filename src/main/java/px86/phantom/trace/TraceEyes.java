package px86.phantom.trace;

/** Bukkit-free eye sets for first/third-person hidden-object visibility. */
public final class TraceEyes {
    /**
     * Distance in blocks along the unit look vector.
     */
    public static final double THIRD_PERSON_DISTANCE = 4.0;

    private TraceEyes() {}

    public static Camera firstPerson(double eyeX, double eyeY, double eyeZ,
                                     double lookX, double lookY, double lookZ) {
        return Camera.normalized(eyeX, eyeY, eyeZ, lookX, lookY, lookZ);
    }

    /**
     * First-person has exactly one eye. In third person two more eyes are added: one behind the body
     * and one in front of it looking back toward the player.
     */
    public static Camera[] cameras(double eyeX, double eyeY, double eyeZ,
                                   double lookX, double lookY, double lookZ,
                                   boolean thirdPerson) {
        Camera first = firstPerson(eyeX, eyeY, eyeZ, lookX, lookY, lookZ);
        if (!thirdPerson) return new Camera[]{first};
        // Sits 4 blocks behind the eye and keeps the same look direction.
        Camera behind = offsetAlongLook(first, -THIRD_PERSON_DISTANCE);
        // Front camera: faces the player, with its view vector opposite the look direction.
        Camera front = offsetAlongLook(
                Camera.normalized(eyeX, eyeY, eyeZ, -first.lookX(), -first.lookY(), -first.lookZ()),
                -THIRD_PERSON_DISTANCE);
        return new Camera[]{first, behind, front};
    }

    /**
     * Moves by distance blocks only when the look is unit length. It does not normalize.
     */
    public static Camera offsetAlongLook(Camera camera, double distance) {
        return new Camera(camera.x() + camera.lookX() * distance,
                camera.y() + camera.lookY() * distance,
                camera.z() + camera.lookZ() * distance,
                camera.lookX(), camera.lookY(), camera.lookZ());
    }

    public record Camera(double x, double y, double z, double lookX, double lookY, double lookZ) {
        static Camera normalized(double x, double y, double z, double lookX, double lookY, double lookZ) {
            double len = Math.sqrt(lookX * lookX + lookY * lookY + lookZ * lookZ);
            // A zero look falls back to +Z, so callers always get a unit vector.
            if (len < 1.0e-8) return new Camera(x, y, z, 0, 0, 1);
            return new Camera(x, y, z, lookX / len, lookY / len, lookZ / len);
        }

        public double distanceSquaredTo(double px, double py, double pz) {
            double dx = px - x, dy = py - y, dz = pz - z;
            return dx * dx + dy * dy + dz * dz;
        }
    }
}
