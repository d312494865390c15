/*
 * Records the outcome of the current target in the shared InHouseAppHandler. Each public method
 * turns an acknowledgement, free input or measured number into a value string and a success or
 * failed status, stamped with the handler's minute-precision done time. All writes go to the
 * handler's in-progress copy of the target, which reaches the real target only when the handler's
 * commitTarget runs.
 */
package com.norvolin.haccp.application;

import com.norvolin.haccp.application.handlers.InHouseAppHandler;
import com.norvolin.haccp.models.InHouseControlTarget;

public class StateManager {

    private final InHouseAppHandler appHandler = InHouseAppHandler.getInstance();

    private void setTargetStateFailed(String value) {
        setTargetStatus(value, InHouseControlTarget.STATUS_FAILED);
    }

    private void setTargetStateSuccess(String value) {
        setTargetStatus(value, InHouseControlTarget.STATUS_SUCCESS);
    }

    /**
     * getCurrentTarget returns the handler's in-progress copy, so setCurrentTarget must have been
     * called first or this throws NullPointerException.
     */
    private void setTargetStatus(String value, int status) {
        appHandler.getCurrentTarget().setValue(value);
        appHandler.getCurrentTarget().setStatus(status);
        appHandler.getCurrentTarget().setTimestamp(appHandler.getTargetDoneTimestamp());
    }

    public void setAcknowledgementTargetState(boolean ackStatus) {
        if (ackStatus) {
            setTargetStateSuccess("OK");
        } else {
            setTargetStateFailed("NOT_OK");
        }
    }

    public void setInputTargetState(String value) {
        setTargetStateSuccess(value);
    }

    /**
     * Both limits are inclusive and come from the current target group. With low 2 and high 8, a
     * value of 8.0 succeeds with value "8.0", while 8.5 fails with value "8.5".
     */
    public void setMeasuredTargetState(double value) {
        int highLimit = appHandler.getCurrentTargetGroup().getHighLimit();
        int lowLimit = appHandler.getCurrentTargetGroup().getLowLimit();
        if (value > highLimit || value < lowLimit) {
            setTargetStateFailed(Double.toString(value));
        } else if (value <= highLimit && value >= lowLimit) {
            setTargetStateSuccess(Double.toString(value));
        }
    }

}
