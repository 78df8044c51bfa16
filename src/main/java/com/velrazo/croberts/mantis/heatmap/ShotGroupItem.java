package com.velrazo.croberts.mantis.heatmap;

/**
 * One shot of a ShotGroup.
 */
public class ShotGroupItem {
    public Shot shot;

    public ShotGroupItem(Shot shot) {
        this.shot = shot;
    }

    /**
     * A new item for the same shot.
     */
    @Override
    public ShotGroupItem clone() {
        return new ShotGroupItem(shot);
    }
}
