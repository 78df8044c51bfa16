/*
 * Groups the bow measurements Bow inherits: the draw and three stabilizer BowSpecs, plus
 * loopLength, holdingWeight and peepHeight starting at 0.
 */
package com.velrazo.croberts.mantis.archerytrace;

public class BowComponents {

    public BowSpec draw              = new BowSpec( "BASE" );
    public BowSpec frontStabilizer   = new BowSpec( "FRONT" );
    public BowSpec rearLeftStabilizer  = new BowSpec( "REAR_LEFT" );
    public BowSpec rearRightStabilizer = new BowSpec( "REAR_RIGHT" );
    public double loopLength = 0;
    public double holdingWeight = 0;
    public double peepHeight = 0;
}
