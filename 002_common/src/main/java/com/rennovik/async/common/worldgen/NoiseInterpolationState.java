/*
 * Declares tickweave$ hooks for deferring Z updates and reading the Z revision and fraction, with
 * invoke and resolve hooks in Reader.
 */
package com.rennovik.async.common.worldgen;

public interface NoiseInterpolationState {
    interface Reader {
        void tickweave$invokeUpdateForZ(double fraction);

        void tickweave$resolveZ();
    }

    boolean tickweave$deferZ(double fraction, String updateMethod);

    void tickweave$markCustomInterpolator();

    long tickweave$zRevision();

    double tickweave$zFraction();
}
