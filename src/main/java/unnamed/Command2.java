package unnamed;

/**
 * Command identified by an int id, with optional data.
 */
public final class Command2 {

    public int id;
    public String label = "";
    public Object data;

    public Command2(int id) {
        this.id = id;
    }

    public Command2(int id, Object data) {
        this.id = id;
        this.data = data;
    }

    public final Object[] getArgs() {
        // Any non-null data passes the instanceof test, so getArgs works only when data is an
        // Object[]; other data types fail the cast.
        return this.data instanceof Object ? (Object[])this.data : null;
    }

}
