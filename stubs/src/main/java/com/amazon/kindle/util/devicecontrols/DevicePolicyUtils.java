// Stand-in for the e-reader framework's device policy: parental controls set by kindle.policy.<key> properties.
package com.amazon.kindle.util.devicecontrols;

import com.amazon.ebook.util.lang.AbstractEnum;

public class DevicePolicyUtils {

    public static final class ControlStatus extends AbstractEnum {
        public static final ControlStatus NOT_CONTROLLED = new ControlStatus("NOT_CONTROLLED");
        public static final ControlStatus PARENTAL_CONTROLS = new ControlStatus("PARENTAL_CONTROLS");

        private ControlStatus(String name) {
            super(name);
        }
    }

    /** PARENTAL_CONTROLS when system property kindle.policy.&lt;key&gt; is "parental", else NOT_CONTROLLED. */
    public static ControlStatus getControlStatusForAction(String policyKey) {
        return "parental".equals(System.getProperty("kindle.policy." + policyKey))
                ? ControlStatus.PARENTAL_CONTROLS : ControlStatus.NOT_CONTROLLED;
    }
}
