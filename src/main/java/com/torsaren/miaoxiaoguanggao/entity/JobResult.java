/*
 * Returns a three-level job tree: each JobCode has secondJob entries, and each of those has
 * jobCodeThirds entries. All three levels are inner classes of JobResult.
 */
package com.torsaren.miaoxiaoguanggao.entity;

import java.util.List;

public class JobResult extends BaseResult {
    public List<JobCode> data;

    public class JobCode {
        public int id;
        public String jobcode;
        public String jobname;
        public List<JobCodeSecond> secondJob;
    }

    public class JobCodeSecond {
        public int id;
        public String jobcode;
        public String jobname;
        public List<JobCodeThird> jobCodeThirds;
    }

    public class JobCodeThird {
        public int id;
        public String jobcode;
        public String jobname;
    }
}
