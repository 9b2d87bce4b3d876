// Stand-in for gomobile's runtime support class: keeps the context handed to the Go side.
package go;

public class Seq {
    public static Object context;

    public static void setContext(Object ctx) {
        context = ctx;
    }
}
