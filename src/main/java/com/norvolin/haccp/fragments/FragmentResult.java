/*
 * Value that a fragment hands to its host through Listener.onFragmentFinished. Each static builder
 * creates an instance and sets just one of the five fields (comment, input value, measured value,
 * ok flag or photo path), leaving the others null. Only the getter for that field can return
 * non-null, unless null was passed in. The setters are private, so a result cannot be changed from
 * outside once it is built.
 */
package com.norvolin.haccp.fragments;

public class FragmentResult {

    public String getComment() {
        return comment;
    }

    private void setComment(String comment) {
        this.comment = comment;
    }

    private String comment;

    public String getInputValue() {
        return inputValue;
    }

    private void setInputValue(String inputValue) {
        this.inputValue = inputValue;
    }

    private String inputValue;

    public Double getMeasuredValue() {
        return measuredValue;
    }

    private void setMeasuredValue(Double measuredValue) {
        this.measuredValue = measuredValue;
    }

    private Double measuredValue;

    public Boolean getOk() {
        return isOk;
    }

    private void setOk(Boolean ok) {
        isOk = ok;
    }

    private Boolean isOk;

    public String getPhotoPath() {
        return photoPath;
    }

    private void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }

    private String photoPath;

    /**
     * Implemented by the host activity; every fragment shown here casts getActivity() to this
     * type.
     */
    public interface Listener {
        void onFragmentFinished(FragmentResult result);
    }

    /**
     * Package-private like the builders, so only classes in this package can create results.
     */
    FragmentResult() {
    }

    static FragmentResult buildByComment(String comment) {
        FragmentResult fragmentResult = new FragmentResult();
        fragmentResult.setComment( comment);
        return fragmentResult;
    }

    static FragmentResult buildByInputValue(String inputValue) {
        FragmentResult fragmentResult = new FragmentResult();
        fragmentResult.setInputValue(inputValue);
        return fragmentResult;
    }

    static FragmentResult buildByIsOk(Boolean isOk) {
        FragmentResult fragmentResult = new FragmentResult();
        fragmentResult.setOk(isOk);
        return fragmentResult;
    }

    static FragmentResult buildByMeasuredValue(Double measuredValue) {
        FragmentResult fragmentResult = new FragmentResult();
        fragmentResult.setMeasuredValue( measuredValue);
        return fragmentResult;
    }

    static FragmentResult buildByPhotoPath(String photoPath) {
        FragmentResult fragmentResult = new FragmentResult();
        fragmentResult.setPhotoPath( photoPath);
        return fragmentResult;
    }
}
