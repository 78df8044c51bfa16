package com.velrazo.croberts.mantis.algorithm;

import com.velrazo.croberts.mantis.util.AppPreferences;

import java.util.ArrayList;

/**
 * The shot detection algorithms by packet type, and the one enabled for each type, stored under
 * "algorithm_" + type as its code.
 */
public class AlgorithmRepository {
    private static AlgorithmRepository instance;

    public static AlgorithmRepository getInstance() {
        if (instance == null) {
            instance = new AlgorithmRepository();
        }
        return instance;
    }

    /**
     * A new list the caller may change.
     */
    public ArrayList<AlgorithmInfo> getAlgorithmsByType(String type) {
        ArrayList<AlgorithmInfo> result = new ArrayList<>();
        for (AlgorithmInfo info : AlgorithmInfo.getAll()) {
            if (info.type.equals(type)) {
                result.add(info);
            }
        }
        return result;
    }

    /**
     * The enabled algorithm of the type: the stored one, else the type's default.
     */
    public AlgorithmInfo getAlgorithm(String type) {
        String code = AppPreferences.getString("algorithm_" + type, null);
        for (AlgorithmInfo info : getAlgorithmsByType(type)) {
            if (info.code.equals(code)) {
                return info;
            }
        }
        return AlgorithmInfo.forType(type);
    }

    public void setAlgorithm(AlgorithmInfo info) {
        AppPreferences.putString("algorithm_" + info.type, info.code);
    }
}
