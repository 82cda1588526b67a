/*
 * Collects a health check result for one application: a passed flag plus one StageResult per
 * recorded check. Checks add stage results through appendMsg, which never changes the overall
 * flag, so whoever runs the checks must call setPassed(false) when a stage fails. printResult
 * renders either JSON through fastjson or a plain line-per-stage text, chosen by the jsonFormat
 * flag set at construction.
 */
package com.alipay.sofa.runtime.spi.health;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONType;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个application的健康状态detail，可以序列化为json格式，或者为readable format
 */
@JSONType(orders = { "appName", "passed", "details" }, ignores = "jsonFormat")
public class HealthCheckContext {
    // Stays null when built through the no-argument constructor until setAppName is called.
    String           appName;
    // 默认passed
    boolean          passed  = true;

    // 各阶段的检查结果
    List<StageResult> details = new ArrayList<StageResult>();

    // Listed in the JSONType ignores so it never appears in JSON output; it only selects the
    // printResult format.
    transient boolean jsonFormat = false;

    // used by json deserializer, keep this!
    public HealthCheckContext() {
    }

    public HealthCheckContext(String appName, boolean jsonFormat) {
        this.appName = appName;
        this.jsonFormat = jsonFormat;
    }

    public void setPassed(boolean passed) {
        this.passed = passed;
    }

    public boolean isPassed() {
        return passed;
    }

    public String getAppName() {
        return this.appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public List<StageResult> getDetails() {
        return details;
    }

    public void setDetails(List<StageResult> details) {
        this.details = details;
    }

    // Only appends a stage; the overall passed flag is left as it was, even when passed here is
    // false.
    public void appendMsg(String type, String id, boolean passed, String msg) {
        details.add(new StageResult(type, id, passed, msg));
    }

    // Records a passing stage with an empty message.
    public void appendMsg(String type, String id) {
        details.add(new StageResult(type, id));
    }

    public String printResult() {
        if (jsonFormat) {
            return printJsonResult();
        } else {
            return printPlainResult();
        }
    }

    /**
     * 输出应用名字、passed以及未通过的各阶段结果
     * @return
     */
    public String printErrorResult() {
        // Returns a fixed success text when the overall flag is true, even if some appended stages
        // were marked failed.
        if (passed) {
            return "Health Check Success!";
        }
        StringBuilder errorStringBuilder = new StringBuilder();
        errorStringBuilder.append("appname:").append(this.appName).append(",passed:")
            .append(this.passed).append('\n');
        // Only failing stages follow the header line, e.g. "appname:demo,passed:false" then one
        // ">>" line per failed stage.
        for (StageResult stageResult : details) {
            if (stageResult.isPassed()) {
                continue;
            }
            errorStringBuilder.append(stageResult.toString());
        }
        return errorStringBuilder.toString();
    }

    private String printJsonResult() {
        return JSON.toJSONString(this);
    }

    private String printPlainResult() {
        // Lists every stage whatever its result, e.g.
        // "appname:demo,passed:true\n>>[stage]s[id]i[passed]true[msg]\n" for one passing stage "s"
        // with id "i".
        StringBuilder builder = new StringBuilder();
        builder.append("appname:").append(this.appName).append(",passed:").append(this.passed)
            .append('\n');
        for (StageResult stageResult : details) {
            builder.append(stageResult.toString());
        }
        return builder.toString();
    }

    // A non-static inner class, so each instance keeps a reference to the context that created it.
    @JSONType(orders = { "stage", "id", "passed", "msg" })
    public class StageResult {
        String  stage;
        String  id;
        boolean passed = true;
        String  msg;

        public StageResult() {

        }

        public StageResult(String stage, String id) {
            this.stage = stage;
            this.id = id;
            this.passed = true;
            this.msg = "";
        }

        public StageResult(String stage, String id, boolean passed, String msg) {
            this.stage = stage;
            this.id = id;
            this.passed = passed;
            this.msg = msg;
        }

        public String getStage() {
            return stage;
        }

        public String getId() {
            return id;
        }

        public boolean isPassed() {
            return passed;
        }

        public String getMsg() {
            return msg;
        }

        public void setStage(String stage) {
            this.stage = stage;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setPassed(boolean passed) {
            this.passed = passed;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }

        @Override
        public String toString() {
            // Each result ends with a newline, so concatenated results print one per line.
            return ">>" + "[stage]" + stage + "[id]" + id + "[passed]" + passed + "[msg]" + msg
                    + "\n";
        }
    }
}
