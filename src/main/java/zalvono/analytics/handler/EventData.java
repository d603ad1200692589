/*
 * Mutable record of one tracked event that AnalyticsTracker fills and turns into JSON; timestamp
 * holds seconds and millis milliseconds of the same instant.
 */
package zalvono.analytics.handler;

import java.util.Map;

class EventData {
    public String key = null;
    public String cid = null;
    public String appId = null;
    public int duration = 0;
    public Map<String, Object> params = null;
    public long timestamp = 0;
    public long millis = 0;

    @Override
    public String toString() {
        return "key= " + this.key + ", cid= " + this.cid + ", appid= " + this.appId + ", duration= " + this.duration + ", timestamp= " + this.timestamp + ", mili= " + this.millis;
    }
}
