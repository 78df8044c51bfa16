/*
 * Describes one bow setup: its kind, make, model, name, metric flag and the component measurements
 * inherited from BowComponents. It converts to and from two forms. The first is a string joined
 * with "__" (serialize and fromSerialized), which holds type, make, model and the numeric
 * measurements but not name or metric. The second is a JSONObject (toJson, fromJson and
 * fromBowJson), which holds all of them. getKey, getDisplayName and toString build labels, and
 * setBowType notifies the optional changeListener.
 */
package com.velrazo.croberts.mantis.archerytrace;

import android.content.Context;

import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class Bow extends BowComponents {

    public static int defaultUnitIndex     = 1;
    public static int unitIndexMetric      = 0;
    private String logTag                 = "Bow";
    // bow type 4 is recurve
    private int bowType                   = 4;
    public int sortOrder;
    public String make                    = "";
    public String model                   = "";
    public String name                    = "";
    private boolean metric                = false;
    public BowChangeListener changeListener;

    /**
     * A unitKind equal to unitIndexMetric (0) gives a length label, cm or the inch mark; any other
     * value, including defaultUnitIndex (1), gives kg or lb; both follow isMetric.
     */
    public String getUnitLabel( int unitKind  ) {

        if( unitKind == unitIndexMetric ) {
            return (this.isMetric()) ? "cm" : "\"";
        }else{
            if( this.isMetric() ) {
                return "kg";
            }else{
                return "lb";
            }
        }
    }

    public boolean isMetric() {
        return this.metric;
    }

    /**
     * Built from type, make and model only, so setups that differ only in measurements share a
     * key; type 4, make A and model B give 4__A__B.
     */
    public String getKey() {

        return this.bowType + "__" + this.make + "__" + this.model;
    }

    public String getDisplayName( Context context, boolean addTypePrefix ) {

        String typeName = "";
        String result = "";

        // Any type other than 4 is labelled compound.
        if( addTypePrefix ) {

            if( this.bowType == 4 ) {
                typeName = context.getString( R.string.recurve );
            }else{
                typeName = context.getString( R.string.compound );
            }

            result = "[" + typeName + "] ";
        }

        result = result + this.make + " " + this.model;

        return result;
    }

    public String getValidationError( Context context ) {

        // Make is checked first, so with both empty only the make error comes back; null means
        // valid.
        if( this.make.isEmpty() ) {

            return context.getString( R.string.invalid_make );

        }else if( this.model.isEmpty() ) {

            return context.getString( R.string.invalid_model );

        }else{

            return null;
        }
    }

    public void setMetric( boolean isMetric ) {
        this.metric = isMetric;
    }

    /**
     * Reads the parts in the order serialize writes them.
     */
    public static Bow fromSerialized( String serialized  ) {

        if( serialized == null ) {
            return null;
        }

        String parts[] = serialized.split( "__" );

        // A string without "__" gives one part and null; a string with some separators but fewer
        // than fourteen parts throws ArrayIndexOutOfBoundsException, and a non-numeric field
        // throws NumberFormatException.
        if( parts.length <= 1 ) {
            return null;
        }

        // name, metric and sortOrder are not in the string, so they keep their defaults.
        Bow bow = new Bow();

        int    idx = 0;

        // Make and model must not contain "__", or every later field is read from the wrong part.
        bow.bowType = Integer.valueOf( parts[idx++] );
        bow.make    = parts[idx++];
        bow.model   = parts[idx++];

        bow.loopLength    = Double.valueOf( parts[idx++] );
        bow.holdingWeight = Double.valueOf( parts[idx++] );
        bow.peepHeight    = Double.valueOf( parts[idx++] );

        bow.draw.length = Double.valueOf( parts[idx++] );
        bow.draw.weight = Double.valueOf( parts[idx++] );

        bow.frontStabilizer.length = Double.valueOf( parts[idx++] );
        bow.frontStabilizer.weight = Double.valueOf( parts[idx++] );

        bow.rearLeftStabilizer.length = Double.valueOf( parts[idx++] );
        bow.rearLeftStabilizer.weight = Double.valueOf( parts[idx++] );

        bow.rearRightStabilizer.length = Double.valueOf( parts[idx++] );
        bow.rearRightStabilizer.weight = Double.valueOf( parts[idx++] );

        return bow;
    }

    /**
     * Only this setter notifies changeListener; fromSerialized and fromJson set the type field
     * directly.
     */
    public void setBowType( int bowType ) {

        this.bowType = bowType;

        if( this.changeListener != null ) {
            this.changeListener.onBowChanged();
        }
    }

    public int getBowType() {
        return bowType;
    }

    /**
     * Missing keys fall back to 0 for type and measurements, "" for strings and false for metric.
     * A missing component object keeps that component's defaults.
     */
    public static Bow fromJson( JSONObject bowJson ) {

        if( bowJson == null ) {
            return null;
        }

        JSONObject subData;

        Bow bow = new Bow();

        bow.bowType   = bowJson.optInt( "type" );
        bow.name      = bowJson.optString( "name" );
        bow.make      = bowJson.optString( "make" );
        bow.model     = bowJson.optString( "model" );

        bow.loopLength    = bowJson.optDouble( "d_loop_length", 0 );
        bow.holdingWeight = bowJson.optDouble( "holding_weight", 0 );
        bow.peepHeight    = bowJson.optDouble( "peep_height", 0 );
        bow.metric        = bowJson.optBoolean( "is_metric" );

        subData = bowJson.optJSONObject( "draw" );
        if( subData != null ) {
            bow.draw.length = subData.optDouble( "length", 0 );
            bow.draw.weight = subData.optDouble( "weight", 0 );
        }

        subData = bowJson.optJSONObject( "front_stabilizer" );
        if( subData != null ) {
            bow.frontStabilizer.length = subData.optDouble( "length", 0 );
            bow.frontStabilizer.weight = subData.optDouble( "weight", 0 );
        }

        subData = bowJson.optJSONObject( "rear_left_stabilizer" );
        if( subData != null ) {
            bow.rearLeftStabilizer.length = subData.optDouble( "length", 0 );
            bow.rearLeftStabilizer.weight = subData.optDouble( "weight", 0 );
        }

        subData = bowJson.optJSONObject( "rear_right_stabilizer" );
        if( subData != null ) {
            bow.rearRightStabilizer.length = subData.optDouble( "length", 0 );
            bow.rearRightStabilizer.weight = subData.optDouble( "weight", 0 );
        }

        return bow;
    }

    /**
     * Expects the bow under a top-level "bow" key; a missing key gives null through fromJson, and
     * unparsable text is logged and also gives null.
     */
    public static Bow fromBowJson( String json  ) {

        Bow bow = null;

        if( json == null || json.isEmpty() ) {
            return null;
        }

        try {
            JSONObject bowJson = new JSONObject( json );

            bow = Bow.fromJson( bowJson.optJSONObject( "bow" ) );

        } catch ( JSONException e ) {
            Logger.logError( "Bow", "" + e, e );
        }

        return bow;
    }

    public JSONObject toJson() {

        // Keys mirror those fromJson reads, including name and is_metric, which serialize leaves
        // out.
        JSONObject row = new JSONObject();

        try {
            row.put( "type",                this.bowType );
            row.put( "name",                this.name );
            row.put( "make",                this.make );
            row.put( "model",               this.model );

            row.put("d_loop_length",        this.loopLength );
            row.put("holding_weight",       this.holdingWeight );
            row.put("peep_height",          this.peepHeight );

            row.put( "draw", this.draw.toJson() );

            row.put( "front_stabilizer", this.frontStabilizer.toJson() );

            row.put( "rear_left_stabilizer", this.rearLeftStabilizer.toJson() );

            row.put( "rear_right_stabilizer", this.rearRightStabilizer.toJson() );

            row.put( "is_metric", this.metric );

        } catch (JSONException e) {
            // After logging, the partly filled row is still returned.
            Logger.logError( this.logTag, "" + e, e );
        }

        return row;
    }

    public String serialize( ) {

        // Order must match fromSerialized, and doubles print in Java form, so type 4, make A,
        // model B and all-zero measurements give 4__A__B followed by eleven parts of 0.0.
        String result = ""
            + this.bowType + "__"
            + this.make + "__"
            + this.model + "__"
            + this.loopLength + "__"
            + this.holdingWeight + "__"
            + this.peepHeight + "__"
            + this.draw.length + "__"
            + this.draw.weight + "__"
            + this.frontStabilizer.length + "__"
            + this.frontStabilizer.weight + "__"
            + this.rearLeftStabilizer.length + "__"
            + this.rearLeftStabilizer.weight + "__"
            + this.rearRightStabilizer.length + "__"
            + this.rearRightStabilizer.weight;

        return result;
    }

    @Override
    public String toString() {

        // A non-empty name wins; otherwise make and model are joined with any null one left out,
        // and "" is returned when both are null.
        if( !this.name.isEmpty() ) {
            return "Bow: " + this.name;
        }

        if( this.make != null && this.model != null ) {
            return "Bow: " + this.make + " " + this.model;
        }else if( this.make != null ) {
            return "Bow: " + this.make;
        }else if( this.model != null ) {
            return "Bow: " + this.model;
        }else{
            return "";
        }
    }

    public interface BowChangeListener {

        public void onBowChanged();
    }
}
