/*
 * Holds one route's next three bus arrivals, together with the trip's start and end locations, its
 * direction and a type string for each arrival. The class only stores values: the constructor sets
 * every field at once, and the getters and setters read or replace single fields with no checks or
 * conversion. Arrival times are kept as the strings they were given, so any parsing or formatting
 * is left to the callers. Implementing Serializable lets an instance be written with Java
 * serialization as one object.
 */
package com.example.arpms.buspassengerapp;

import java.io.Serializable;

class BusArrivalDetails implements Serializable {

    /**
     * Numeric identifier of the route, kept apart from the route string below; nothing ties the
     * two values together.
     */
    private int routeID;
    private String route;
    private String FirstBusArrival;
    private String SecondBusArrival;
    private String ThirdBusArrival;
    private String StartLocation;
    private String EndLocation ;
    private String Direction;
    /**
     * Each arrival type pairs with the arrival of the same position, so firstArrivalType describes
     * FirstBusArrival, and so on.
     */
    private String firstArrivalType;
    private String secondArrivalType;
    private String thirdArrivalType;



    /**
     * Ten of the eleven parameters are Strings and are matched only by position, so swapping two
     * of them still compiles and silently stores values in the wrong fields.
     */
    public BusArrivalDetails(int routeID, String route, String firstBusArrival, String secondBusArrival, String thirdBusArrival, String startLocation, String endLocation, String direction,String firstArrivalType,String secondArrivalType,String thirdArrivalType) {

        this.routeID = routeID;
        this.route = route;
        FirstBusArrival = firstBusArrival;
        SecondBusArrival = secondBusArrival;
        ThirdBusArrival = thirdBusArrival;
        StartLocation = startLocation;
        EndLocation = endLocation;
        Direction = direction;
        this.firstArrivalType = firstArrivalType;
        this.secondArrivalType = secondArrivalType;
        this.thirdArrivalType =thirdArrivalType;
    }

    public int getRouteID() {
        return routeID;
    }

    /**
     * Setters accept any value, null included, and nothing keeps the arrivals or types in step
     * when one is changed alone.
     */
    public void setRouteID(int routeID) {
        this.routeID = routeID;
    }

    public String getRoute() {
        return route;
    }

    public void setRoute(String route) {
        this.route = route;
    }

    public String getFirstBusArrival() {
        return FirstBusArrival;
    }

    public void setFirstBusArrival(String firstBusArrival) {
        FirstBusArrival = firstBusArrival;
    }

    public String getSecondBusArrival() {
        return SecondBusArrival;
    }

    public void setSecondBusArrival(String secondBusArrival) {
        SecondBusArrival = secondBusArrival;
    }

    public String getThirdBusArrival() {return ThirdBusArrival;}

    public void setThirdBusArrival(String thirdBusArrival) {ThirdBusArrival = thirdBusArrival;}

    public String getStartLocation() {
        return StartLocation;
    }

    public void setStartLocation(String startLocation) {
        StartLocation = startLocation;
    }

    public String getEndLocation() {
        return EndLocation ;
    }

    public void setEndLocation(String endLocation) {
        EndLocation = endLocation;
    }

    public String getDirection() {
        return Direction;
    }

    public void setDirection(String direction) {
        Direction = direction;
    }

    public String getFirstArrivalType() {
        return firstArrivalType;
    }

    public void setFirstArrivalType(String firstArrivalType) {
        this.firstArrivalType = firstArrivalType;
    }

    public String getSecondArrivalType() {
        return secondArrivalType;
    }

    public void setSecondArrivalType(String secondArrivalType) {
        this.secondArrivalType = secondArrivalType;
    }

    public String getThirdArrivalType() {
        return thirdArrivalType;
    }

    public void setThirdArrivalType(String thirdArrivalType) {
        this.thirdArrivalType = thirdArrivalType;
    }
}
