/*
 * Command-line driver that builds the text/html processor from the factory and reads the named
 * file as UTF-8. It either validates the file, printing what a filter detected or "clean", or
 * processes it, writing the filtered HTML to standard output and a summary to standard error.
 */
package com.ibm.trl.acf.example;

import com.ibm.trl.acf.api.ActiveContentProcessor;
import com.ibm.trl.acf.lookup.ActiveContentProcessorFactoryHome;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

/**
 * Runs an HTML file through the filters: FilterExample [validate] FILE
 */
public class FilterExample {

    public static void main(String[] args) throws Exception {
        // "validate" is taken as the mode word only when there are exactly two arguments, so a
        // single argument "validate" is treated as the file name.
        boolean validate = args.length == 2 && "validate".equals(args[0]);
        if (args.length != (validate ? 2 : 1)) {
            System.err.println("usage: FilterExample [validate] FILE");
            System.exit(2);
        }
        ActiveContentProcessor processor = ActiveContentProcessorFactoryHome.getActiveContentProcessorFactory().getActiveContentProcessor("text/html");
        Reader source = new InputStreamReader(new FileInputStream(args[args.length - 1]), "UTF-8");
        try {
            if (validate) {
                String flagged = processor.validate(source, "UTF-8");
                System.out.println(flagged == null ? "clean" : flagged);
            } else {
                Writer dest = new OutputStreamWriter(System.out, "UTF-8");
                boolean filtered = processor.process(source, dest, "UTF-8");
                // The HTML is flushed from the writer's buffer before the newline, so the newline,
                // written straight through System.out, comes after the HTML.
                dest.flush();
                System.out.println();
                System.err.println(filtered ? "filtered: active content was removed or rewritten" : "filtered: nothing");
            }
        } finally {
            // Only the source is closed; dest wraps System.out and is left open.
            source.close();
        }
    }
}
