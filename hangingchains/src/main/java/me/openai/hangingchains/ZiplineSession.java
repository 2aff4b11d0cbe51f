/*
 * Immutable snapshot of one player's zipline ride: the link and world it runs on, its progress,
 * speed, direction and phase, its finishing-stage values, and the player's previous gravity and
 * collision flags.
 */
package me.openai.hangingchains;

/**
 * ZiplineSessionStore writes each component under its own key and rebuilds the record from those
 * keys, so any added component needs matching changes in both save and load.
 */
record ZiplineSession(String linkId,
                      String worldName,
                      double progress,
                      double targetProgress,
                      int direction,
                      double currentSpeed,
                      String phase,
                      double yOffset,
                      double sideOffsetX,
                      double sideOffsetY,
                      double sideOffsetZ,
                      boolean pullingToStart,
                      int pullTicks,
                      int railTicks,
                      boolean poweredLift,
                      boolean poweredLiftLookDirection,
                      int finishingTicks,
                      double finishingStartDistance,
                      double previousFinishingDistance,
                      int finishingStallTicks,
                      double finishingCorrectionVelocityX,
                      double finishingCorrectionVelocityY,
                      double finishingCorrectionVelocityZ,
                      String phaseAfterAttaching,
                      boolean previousGravity,
                      boolean previousCollidable,
                      long createdAtMillis) {
}
