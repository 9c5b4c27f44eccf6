package nz.co.dalralix.david;

/**
 * A small program to profile: it keeps one thread busy for the given number of milliseconds.
 */
public final class BusyApp {
    public static void main(String[] args) {
        long end = System.currentTimeMillis() + Long.parseLong(args[0]);
        double sum = 0;
        while (System.currentTimeMillis() < end) {
            for (int i = 0; i < 10_000; i++)
                sum += Math.sqrt(i);
        }
        System.out.println("BusyApp done " + (sum > 0));
    }
}
