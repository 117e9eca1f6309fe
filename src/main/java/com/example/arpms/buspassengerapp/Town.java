package com.example.arpms.buspassengerapp;

import java.io.Serializable;

/**
 * A town, or a stop of a route with its distance and next three arrivals. It is Serializable so it
 * can travel as an Intent extra.
 */
class Town implements Serializable {

    private int id;
    private String town;
    private String distance;
    /**
     * The three arrivals are kept in order as strings. Each type field belongs to the arrival with
     * the same position.
     */
    private String firstArrival, secondArrival, thirdArrival;
    private String firstArrivalType, secondArrivalType, thirdArrivalType;

    public Town(int id, String town, String distance, String firstArrival, String secondArrival, String thirdArrival, String firstArrivalType, String secondArrivalType, String thirdArrivalType) {
        this.id = id;
        this.town = town;
        this.distance = distance;
        this.firstArrival = firstArrival;
        this.secondArrival = secondArrival;
        this.thirdArrival = thirdArrival;
        this.firstArrivalType = firstArrivalType;
        this.secondArrivalType = secondArrivalType;
        this.thirdArrivalType = thirdArrivalType;
    }

    /**
     * Server requests receive this id as a decimal string, for example "3".
     */
    public int getId() {
        return id;
    }

    public String getTown() {
        return town;
    }

    public String getDistance() {
        return distance;
    }

    public String getFirstArrival() {
        return firstArrival;
    }

    public String getSecondArrival() {
        return secondArrival;
    }

    public String getThirdArrival() {
        return thirdArrival;
    }

    public String getFirstArrivalType() {
        return firstArrivalType;
    }

    public String getSecondArrivalType() {
        return secondArrivalType;
    }

    public String getThirdArrivalType() {
        return thirdArrivalType;
    }

    /**
     * The name, which the autocomplete rows show and filter on.
     */
    @Override
    public String toString() {
        return town;
    }
}
