// Stand-in for the platform's DBRoute: the name of the database a query goes to; here there is one store.
package kd.bos.db;

public class DBRoute {

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }
}
