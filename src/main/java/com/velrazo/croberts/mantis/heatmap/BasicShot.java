package com.velrazo.croberts.mantis.heatmap;

/**
 * The shot of the modes without a shot class of their own.
 */
public class BasicShot extends Shot {

    /**
     * The problem type a shot under 95 with this angle gets from classifyProblem.
     */
    static int problemTypeFor(boolean rightHanded, float angle, int gunMode) {
        BasicShot shot = new BasicShot();
        shot.angle = angle;
        shot.classifyProblem(gunMode, rightHanded);
        return shot.problemType;
    }
}
