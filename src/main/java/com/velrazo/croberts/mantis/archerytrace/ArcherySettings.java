/*
 * Keeps the archer's target and bow choices in AppPreferences behind one shared instance. The
 * target type, distance, width and height are read from preferences once, when getInstance first
 * builds the instance. They are then held in public fields, which their setters update along with
 * the stored value. Every other setting is read from or written to preferences on each call. The
 * selected setup is stored per bow kind, and the kind is chosen by the gun type of
 * AppSettings.getDebugLog().
 */
package com.velrazo.croberts.mantis.archerytrace;

import com.velrazo.croberts.mantis.heatmap.AppSettings;
import com.velrazo.croberts.mantis.heatmap.Dimensions;
import com.velrazo.croberts.mantis.bow.target.TargetFace;
import com.velrazo.croberts.mantis.bow.target.TargetFactory;
import com.velrazo.croberts.mantis.util.AppPreferences;
import com.velrazo.croberts.mantis.util.Logger;

public class ArcherySettings {

    private static ArcherySettings instance = null;
    /**
     * Assigning these fields directly changes only this instance; the setters also write
     * preferences, so the value is still there when getInstance next loads it.
     */
    public String  targetType   = null;
    public int     targetDistance = 0;
    public int     targetWidth  = 0;
    public int     targetHeight = 0;

    public static ArcherySettings getInstance() {

        if (instance == null) {
            instance = new ArcherySettings();
            instance.targetDistance = AppPreferences.getInt( "TARGET_DISTANCE", 0 );
            instance.targetType     = AppPreferences.getString( "TARGET_TYPE", null );
            instance.targetWidth    = AppPreferences.getInt( "TARGET_WIDTH", 0 );
            instance.targetHeight   = AppPreferences.getInt( "TARGET_HEIGHT", 0 );
        }

        return instance;
    }

    public void setTargetType( String targetType ) {

        this.targetType = targetType;
        AppPreferences.putString( "TARGET_TYPE", this.targetType );
    }

    public boolean isClickerEnabled() {

        return AppPreferences.getBoolean( "CLICKER_ENABLED", false );
    }

    public boolean isRecurveClickerEnabled() {

        // bow type 4 is recurve
        return isClickerEnabled() && (AppSettings.getDebugLog().getGunType() == 4);
    }

    public Bow getSelectedSetup() {

        String key = null;

        // Gun type 4 reads the recurve slot and any other value reads the compound slot, so each
        // bow kind remembers its own setup.
        if( AppSettings.getDebugLog().getGunType() == 4 ) {
            key = AppPreferences.getString( "RECURVE_SELECTED_SETUP", null );
        }else{
            key = AppPreferences.getString( "COMPOUND_SELECTED_SETUP", null );
        }

        if( key != null ) {
            // The stored string, written by setSelectedSetup with Bow.serialize, is passed
            // unchanged to findByName; with nothing stored the result is null.
            return BowArsenal.getInstance().findByName( key );
        }

        return null;
    }

    public double getCantAdjust() {

        // The value is stored as a float, so a double given to setCantAdjust comes back with float
        // precision only.
        return AppPreferences.getFloat( "CANT_ADJUST", 0 );
    }

    public TargetFace buildTarget() {

        Logger.logInfo( "Settings", "Settings looking at " + this.targetType );

        TargetFace targetFace = TargetFactory.forName( this.targetType );

        // Only a positive distance reaches setMaxScore; 0 or less leaves the face as the factory
        // made it.
        if( this.targetDistance > 0 ) {
            targetFace.setMaxScore( this.targetDistance );
        }

        // Both sides must be positive; setTargetSize writes one number to both, so
        // setTargetSize(40) gives a 40 by 40 override.
        if( this.targetHeight > 0 && this.targetWidth > 0 ) {
            targetFace.setSizeOverride( new Dimensions( this.targetWidth, this.targetHeight ) );
        }

        return targetFace;
    }

    public boolean isMetricBow() {

        return AppPreferences.getBoolean( "METRIC_BOW", false );
    }

    public boolean isTargetTraceEnabled() {

        // Stored as a disabled flag and inverted here, so a missing key means tracing is on.
        return !AppPreferences.getBoolean( "TARGET_TRACE_DISABLED", false );
    }

    public void setSelectedSetup( Bow bow ) {

        // Null clears both slots, so getSelectedSetup then returns null for either bow kind.
        if( bow == null ) {
            AppPreferences.putString( "RECURVE_SELECTED_SETUP", null );
            AppPreferences.putString( "COMPOUND_SELECTED_SETUP", null );
        }else{
            // bow type 4 is recurve, 5 is compound
            if( bow.getBowType() == 4 ) {
                Logger.logInfo( "ArcherySettings", "Change to recurve" );
                // Selecting a bow also switches the global gun type, which decides the slot
                // getSelectedSetup reads and whether isRecurveClickerEnabled can be true.
                AppSettings.getDebugLog().setGunType( 4 );
                AppPreferences.putString( "RECURVE_SELECTED_SETUP", bow.serialize() );
            }else{
                // Any bow type other than 4, not only 5, is stored here as compound.
                Logger.logInfo( "ArcherySettings", "Change to compound" );
                AppSettings.getDebugLog().setGunType( 5 );
                AppPreferences.putString( "COMPOUND_SELECTED_SETUP", bow.serialize() );
            }
        }
    }

    public void setTargetSize( int targetSize ) {

        this.targetWidth  = targetSize;
        this.targetHeight = targetSize;

        AppPreferences.putInt( "TARGET_WIDTH", targetSize );
        AppPreferences.putInt( "TARGET_HEIGHT", targetSize );
    }

    public void setCantAdjust( double cantAdjust ) {

        AppPreferences.putFloat( "CANT_ADJUST", (float) cantAdjust );
    }

    public void setClickerEnabled( boolean isEnabled ) {

        AppPreferences.putBoolean( "CLICKER_ENABLED", isEnabled );
    }

    public void setTargetDistance( int targetDistance ) {

        this.targetDistance = targetDistance;

        AppPreferences.putInt( "TARGET_DISTANCE", targetDistance );
    }

    public void setMetricBow( boolean isMetric ) {

        AppPreferences.putBoolean( "METRIC_BOW", isMetric );
    }

    public void setTargetTraceDisabled( boolean isDisabled ) {

        AppPreferences.putBoolean( "TARGET_TRACE_DISABLED", isDisabled );
    }
}
