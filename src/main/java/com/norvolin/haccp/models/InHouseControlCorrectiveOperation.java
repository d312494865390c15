package com.norvolin.haccp.models;

/**
 * An action offered to the user when a measurement fails.
 */
public class InHouseControlCorrectiveOperation extends AbstractInhouseModel {

    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
