package com.velrazo.croberts.mantis.heatmap.scoring;

import com.velrazo.croberts.mantis.heatmap.Session;

/**
 * The session of gun type 3. It is stored and scored like any other session.
 */
public class ScoredSession extends Session {
}
