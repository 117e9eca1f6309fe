/*
 * Holds one trip row parsed from the server's trips array: town ids and the type code are kept as
 * strings, and the int id's sign and value decide how the list adapter treats the row.
 */
package com.example.arpms.buspassengerapp;

class Trip {

    private int id;
    private String startTown, endTown;
    /**
     * tripType holds codes from "0" to "3"; the adapter compares it as a string and also parses it
     * as an int.
     */
    private String startTownID, endTownID, tripType;

    /**
     * Arguments come ids first and names second, unlike the field order, so callers pass
     * startTownID, endTownID, startTown, endTown in that order.
     */
    public Trip(int id, String startTownID, String endTownID, String startTown, String endTown, String tripType){
        this.id = id;
        this.startTownID = startTownID;
        this.endTownID = endTownID;
        this.startTown = startTown;
        this.endTown = endTown;
        this.tripType = tripType;
    }

    public int getId() {
        return id;
    }

    public String getStartTown() {
        return startTown;
    }

    public void setStartTown(String startTown) {
        this.startTown = startTown;
    }

    public String getEndTown() {
        return endTown;
    }

    public void setEndTown(String endTown) {
        this.endTown = endTown;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getStartTownID() {
        return startTownID;
    }

    public void setStartTownID(String startTownID) {
        this.startTownID = startTownID;
    }

    public String getEndTownID() {
        return endTownID;
    }

    public void setEndTownID(String endTownID) {
        this.endTownID = endTownID;
    }

    public String getTripType() {
        return tripType;
    }

    public void setTripType(String tripType) {
        this.tripType = tripType;
    }
}
