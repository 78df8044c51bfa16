package com.velrazo.croberts.mantis.model.variant;

import com.velrazo.croberts.mantis.heatmap.Shot;

/**
 * The shot of gun mode 3. It is scored and stored like any other shot.
 */
public class VariantShot extends Shot {
}
