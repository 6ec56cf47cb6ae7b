/*
 * Callback for deleting a prediction by position or assigning one.
 */
package com.lanvoza.model;

public interface PredictionInterface {

    public void deletePrediction(Integer position);

    public void assignPrediction(Prediction prediction);

}
