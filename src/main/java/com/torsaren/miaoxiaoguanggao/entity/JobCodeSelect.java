/*
 * Holds the selected job codes as a list of string maps behind a getter and setter.
 */
package com.torsaren.miaoxiaoguanggao.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class JobCodeSelect implements Serializable {
    /**
     * Starts as an empty ArrayList, so the getter returns null only after the setter is given
     * null; the setter keeps the given reference.
     */
    private List<HashMap<String,String>> selectedJobCode=new ArrayList<>();

    public void setSelectedJobCode(List<HashMap<String, String>> selectedJobCode) {
        this.selectedJobCode = selectedJobCode;
    }

    public List<HashMap<String, String>> getSelectedJobCode() {
        return selectedJobCode;
    }
}
