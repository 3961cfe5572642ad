/*
 * Plain data holder: one Info whose public string fields describe an IP address's location,
 * carrier and nation; Info is an inner, non-static class.
 */
package com.mellador.common.bean;

public class IpSkipAuth {

    public Info info;

    public class Info {

        public String ip_address;
        public String global;
        public String gps;
        public String province;
        public String city;
        public String district;
        public String adcode;
        public String isp;
        public String nation;
        public String nation_name_en;
        public String nation_name_en_abbr;
    }
}
