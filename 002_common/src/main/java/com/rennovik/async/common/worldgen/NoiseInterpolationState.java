package com.rennovik.async.common.worldgen;

public interface NoiseInterpolationState {
    /**
     * Updating z and resolving it are separate calls.
     */
    interface Reader {
        void tickweave$invokeUpdateForZ(double z);

        void tickweave$resolveZ();
    }

    boolean tickweave$deferZ(double z, String reason);

    void tickweave$markCustomInterpolator();

    long tickweave$zRevision();

    double tickweave$zFraction();
}
