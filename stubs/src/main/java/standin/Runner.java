// Stand-in of the Paper API: runs the plug-in on the stand-in server and plays the lines of standard input as its player.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public final class Runner {
    private Runner() { }

    /** The argument is the server folder (the world container; the plug-in's data is in plugins/ there), by default ".". */
    public static void main(String[] args) throws IOException {
        Host host = Host.start(Path.of(args.length > 0 ? args[0] : "."));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            System.out.println("> " + line);
            if (line.endsWith(" &")) host.type(line.substring(0, line.length() - 2));
            else host.run(line);
        }
        host.stop();
        System.exit(0);
    }
}
