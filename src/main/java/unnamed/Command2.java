/*
 * Holds a command's numeric id, label and optional payload; getArgs exposes the payload only when
 * it is an Object array.
 */
package unnamed;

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
        // Data that is not an Object[] gives null.
        return this.data instanceof Object[] ? (Object[])this.data : null;
    }

}
