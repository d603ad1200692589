/*
 * Row holder for the appdata table; id -1 means no row id yet.
 */
package zalvono.analytics.handler;

public class EventRecord {

    public long id = -1;
    public String app = "";
    public String data = "";
    public long timestamp = 0;
}
