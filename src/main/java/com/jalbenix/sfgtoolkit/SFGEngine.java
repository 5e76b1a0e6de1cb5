/*
 * Command-line runtime for systemic functional grammars: it loads a builder-produced JSON grammar
 * and then parses text, generates text, turns the grammar into a CFG or validates one network.
 * Loading runs the JSONConverter.js script under Rhino, hands the converted string to Jolt's
 * JsonUtils, and wraps the resulting object in an SFGGrammar. main reads the arguments against the
 * option set registered once in the static initializer, sets log levels and an MDC key, loads the
 * grammar, and calls exactly one of parse, generate, transform or validate. Each of those appends
 * its output to one shared StringBuilder, which main then writes to standard output or to the -o
 * file. Bad input prints a message and ends the JVM with status 1; a normal run ends through the
 * finally block with status 0.
 */
package com.jalbenix.sfgtoolkit;

import ch.qos.logback.classic.ClassicConstants;
import ch.qos.logback.classic.Level;

import com.bazaarvoice.jolt.JsonUtils;
import com.jalbenix.sfgtoolkit.dynamicparser.Grammar;
import com.jalbenix.sfgtoolkit.struct.GeneratedResult;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import joptsimple.OptionException;
import joptsimple.OptionParser;
import joptsimple.OptionSet;
import joptsimple.OptionSpec;
import joptsimple.OptionSpecBuilder;
import joptsimple.internal.Strings;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * The SFGEngine is the runtime that allows parsing and generation of systemic functional grammars (SFGs).
 * It provides a variety of methods that allow for the parsing of a SFG defined in a JSON file
 * and then for the parsing or the generation of strings using the SFG.
 *
 * <p>The newGrammar methods build a {@link SFGGrammar} object from
 * a SFG defined in a JSON file.  SFG JSON files are created using the SFGBuilder.</p>
 *
 * <p>There are four ways to use the SFG engine:</p>
 * <ol>
 *  <li>Parse an input utterance, finding the correct set of extracted features</li>
 *  <li>Generate text based on provided features</li>
 *  <li>Transform an SFG to a CFG</li>
 *  <li>Validate an SFG, examining each path through the network demarcated SFG Network for conflicts</li>
 * </ol>
 *
 * The SFG can be used with a Java main as well, to support interactive and other use.
 * <ul>
 *  <li>Parsing: --parse --sfg &lt;SFG from SFG builder&gt; --input "I can depend on dogs"</li>
 *  <li>Generating: --generate --sfg &lt;SFG from SFG builder&gt; --with-frame simple.json</li>
 *  <li>Transforming to a CFG (with vocabulary substitution): --transform --substitute-vocabulary --sfg &lt;SFG from SFG builder&gt;</li>
 *  <li>Validating: --validate --network top --sfg algebra.json --conflicting-selections</li>
 * </ul>
 */
public class SFGEngine {

    /**
     * Class-level logger; newGrammar uses it to dump the converted JSON when debug logging is on
     * for this class.
     */
    private static final Logger Log = LoggerFactory.getLogger(SFGEngine.class);

    /**
     * Creates an {@link SFGGrammar} from a JSON SFG definition.
     * Note that JSONConverter is a JavaScript script for Rhino.
     * @param json the JSON definition of the SFG
     * @return an SFGGrammar that represents the given JSON
     */
    public static SFGGrammar newGrammar(String json) {

        // Conversion must come first: the SFGGrammar constructor is fed the converted output, not
        // the builder's JSON.
        String s = getConvertedJSONString(json);

        // The guard skips debug output when debug is off, since the converted grammar can be a
        // very long string.
        if (Log.isDebugEnabled()) {
            Log.debug(s);
        }

        // newToolkitGrammar is deprecated but is still the step that builds the grammar object
        // from the converted string.
        return newToolkitGrammar(s);
    }

    /**
     * Creates a SFGGrammar from a JSON SFG definition in a file.
     * @param file the path to the SFG JSON file
     * @return an SFGGrammar that represents the given JSON
     */
    public static SFGGrammar newGrammar(Path file) {

        try {
            // new String(byte[]) decodes with the platform's default charset. Any IOException is
            // wrapped unchecked, so main's generic handler prints it and exits with status 1.
            return newGrammar(new String(Files.readAllBytes(file)));
        } catch (IOException e) {
            throw new RuntimeException(e); // fail fast -- what's the point of continuing?
        }
    }

    /**
     * Uses <em>JSONConverter.js</em> (loaded from the classpath) to convert a JSON SFG file to Jolt JSON.
     *
     * @param json the JSON SFG definition
     * @return the JSON string converted into a Jolt JSON string
     */
    static String getConvertedJSONString(String json) {

        // Binds a Rhino Context to the current thread. It must be paired with Context.exit on
        // every path, which the finally block below does.
        Context cx = Context.enter();

        // The script is read from the classpath root as UTF-8, and try-with-resources closes the
        // reader even when evaluation throws.
        try (Reader reader = new InputStreamReader(SFGEngine.class.getResourceAsStream("/JSONConverter.js"), Charset.forName("utf-8"))) {

            // Each call builds a fresh scope with the standard JavaScript globals, so nothing
            // defined by one conversion is visible to the next.
            Scriptable scope = cx.initStandardObjects();
            // Runs the whole script so that its top-level definitions, including fun1, land in the
            // scope. The 0 is the starting line number used in script error messages, and null
            // means no security domain.
            cx.evaluateReader(scope, reader, "JSONConverter.js", 0, null);

            // get fun1
            Object fun1 = scope.get("fun1", scope);
            // A missing name gives Rhino's NOT_FOUND marker rather than a Function, so this check
            // reports a script that does not define fun1 instead of failing on a cast.
            if (!(fun1 instanceof Function)) {
                throw new RuntimeException("ERROR:  fun1 is " + fun1);
            }

            // call fun1 with the JSON and return its result as a string
            Function f = (Function) fun1;
            // The JSON text is the only argument, and the scope is used both as the call's scope
            // and as its this object.
            Object result = f.call(cx, scope, scope, new Object[] {json});
            // Context.toString uses JavaScript's string conversion, so a result that is not a
            // string is still turned into text.
            return Context.toString(result);

        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            // Runs after the return value is computed, so the Context is released whether the
            // conversion succeeds or throws.
            Context.exit();
        }
    }

    /**
     * Given a BufferedReader, returns a single String with whitespace removed.
     * @return the read lines as a single string
     */
    static String stringifyReader(BufferedReader reader) throws IOException {
        // Accumulates every line with all whitespace stripped. For example, the lines "{ \"a\":
        // 1," and " \"b\": 2 }" become {"a":1,"b":2}. Whitespace inside JSON string values is
        // removed as well.
        StringBuffer response = new StringBuffer();
        String line;

        while ((line = reader.readLine()) != null) {
            // "\\s" matches every whitespace character, not just leading or trailing ones. Line
            // terminators are already dropped by readLine.
            response.append(line.replaceAll("\\s", ""));
        }

        // The reader is closed here, so the caller must not use it after this method returns.
        reader.close();
        return response.toString();
    }

    /** Creates an {@link SFGGrammar} from the given string that represents a JSON-encoded SFG
     * @param json the JSON-encoded SFG
     * @return an SFGGrammar
     */
    @Deprecated
    public static SFGGrammar newToolkitGrammar(String json) {
        // jsonToObject yields the generic Java form of the JSON (maps, lists and scalars), and the
        // SFGGrammar constructor takes that object.
        return new SFGGrammar(JsonUtils.jsonToObject(json));
    }

    /**
     * Single parser shared by main and checkForFileError, which both print its help text. All
     * options are registered in the static block below before main runs.
     */
    static OptionParser parser = new OptionParser();

    static {

        // The four mode flags. The OptionSpecBuilder handles are kept so that later options can be
        // made available or required only with a given mode.
        OptionSpecBuilder parse = parser.accepts("parse", "parse input text");
        OptionSpecBuilder generate = parser.accepts("generate", "generate text (and other data)");
        OptionSpecBuilder transform = parser.accepts("transform", "transform a SFG to a CFG");
        OptionSpecBuilder validate = parser.accepts("validate", "validate a systemic functional grammar; by default all validations are enabled");

        // Giving two modes at once, such as --parse --generate, makes parser.parse throw an
        // OptionException, which main reports along with the help text.
        parser.mutuallyExclusive(parse, generate, transform, validate);

        // The trailing required() makes --sfg mandatory in every run. Because --help is marked
        // forHelp, a help request skips that check, so --help alone still works.
        parser.accepts("sfg", "the JSON file that represents the systemic functional grammar; this file is generated by the SFGBuilder")
            .requiredIf(parse, generate, transform, validate)
            .withRequiredArg()
            .ofType(File.class)
            .required();

        // The three logging switches exclude each other. main maps each one to an MDC key value
        // and a set of loggers raised to DEBUG.
        OptionSpecBuilder ls = parser.accepts("log-solutions", "enables logging of solutions to file sfgtoolkit-solutions.log");
        OptionSpecBuilder lc = parser.accepts("log-constraints", "enables logging of constraints to sfgtoolkit-constraints.log");
        OptionSpecBuilder lb = parser.accepts("log-both", "enables logging of constraints and solutions to sfgtoolkit-both.log");
        // Any two logging switches together fail option parsing.
        parser.mutuallyExclusive(ls, lc, lb);

        // help
        parser.acceptsAll(Util.l("?", "h", "help"), "show help").forHelp();

        // parse
        OptionSpecBuilder parseInputFile = parser
                .accepts("input-file", "a file containing one or more 'sentences' to parse")
                .availableIf(parse);
        // The file argument's type is File. Whether it exists is checked only later, in parse,
        // through checkForFileError.
        parseInputFile.withRequiredArg().ofType(File.class);

        OptionSpecBuilder parseInputText = parser
                .accepts("input", "text representing one or more 'sentences' to parse")
                .availableIf(parse);
        // The argument spec, not the flag builder, is kept so that --sentence-splitter below can
        // depend on --input having a value.
        OptionSpec<?> pitSpec = parseInputText.withRequiredArg().ofType(String.class);

        // Parse input comes either from the command line or from a file, never both. If neither is
        // given, parse prints an error and exits.
        parser.mutuallyExclusive(parseInputFile, parseInputText);

        // Only accepted with --input. The value is handed to String.split, so it is read as a
        // regular expression, not as a literal string.
        parser.accepts("sentence-splitter", "a regex that identifies where multiple sentences can be split into individual tokens")
            .availableIf(pitSpec)
            .withRequiredArg()
            .ofType(String.class);

        // Frames are requested from the parser only when this flag is present; see doParse.
        parser.accepts("do-output-frames", "output frames generated by the parse")
            .availableIf(parse);

        // This switch excludes both of the fine-grained optimization options below, so the parse
        // method's if/else never sees it together with either one.
        OptionSpecBuilder disableOptimizations = parser.accepts("disable-optimizations", "disable all parse optimizations (maximization of Roles and maximization of features)")
            .availableIf(parse);

        OptionSpecBuilder optimizeFeatureCount = parser
            .accepts("optimize-feature-count", "set feature count optimization to off or to maximization or minimization of features; the optimization can be set on a per-network basis, or, if not specified, is for all networks")
            .availableIf(parse);
        // No type is given, so values arrive as strings such as "max" or "min:network".
        // getOptimizeFeatureCount splits and checks them.
        optimizeFeatureCount.withRequiredArg().describedAs("[max|min|off]<:network-ns]>");

        OptionSpecBuilder optimizeRoleCount = parser
            .accepts("optimize-role-count", "set role count optimization on or off for the network or, if not specified, for all networks")
            .availableIf(parse);
        optimizeRoleCount.withRequiredArg().describedAs("[on|off]<:network-ns]>");

        // Two pairwise exclusions: --disable-optimizations may not be combined with either
        // per-network optimization option.
        parser.mutuallyExclusive(disableOptimizations, optimizeFeatureCount);
        parser.mutuallyExclusive(disableOptimizations, optimizeRoleCount);

        // Integer value that parse stores as the LOOKBACK setting. When the option is absent,
        // parse sets nothing and the parser keeps its own value.
        parser.accepts("prune", "specifies the depth at which to prune:  0 -> no pruning; higher number -> less pruning (defaults to 3)")
            .availableIf(parse)
            .withRequiredArg()
            .ofType(Integer.class);

        // Replaces DEFAULT_TOKENIZER. Each match of this regex becomes one token; the text between
        // matches is dropped.
        parser.accepts("tokenizer", "a regex that splits a string into individual tokens")
            .availableIf(parse)
            .withRequiredArg()
            .ofType(String.class);

        // The CFG file spec is kept so that the CFG-specific options below can be made available
        // only when a CFG is given.
        OptionSpec<?> useCFG = parser.accepts("use-cfg", "use given CFG for parsing")
            .availableIf(parse)
            .withRequiredArg()
            .ofType(File.class);
        // A CFG parse needs a start network, so this option becomes required as soon as --use-cfg
        // is present.
        parser.accepts("start-network", "the root network specified for the CFG parsing")
            .requiredIf(useCFG)
            .withRequiredArg()
            .ofType(String.class);

        // The Integer is the skip width passed to the CFG options. Giving this option also turns
        // on partial solutions in parse.
        parser.accepts("allow-skipping", "allow network skipping (includes 'allow-partial-solutions')")
            .availableIf(useCFG)
            .withRequiredArg()
            .ofType(Integer.class);
        // The remaining CFG flags are plain switches, each mapped to one CFGOptions call in parse.
        parser.accepts("allow-partial-solutions", "allow partial solutions (ignore begin/end of input)")
            .availableIf(useCFG);
        parser.accepts("fail-on-cfg-failure", "if the CFG parse fails, return no solutions")
            .availableIf(useCFG);
        parser.accepts("cfg-limit-results", "limit the number of results the CFG parser returns")
            .availableIf(useCFG)
            .withRequiredArg()
            .ofType(Integer.class);
        parser.accepts("use-filtering", "use filtering during the CFG parse")
            .availableIf(useCFG);
        parser.accepts("use-tree", "build an in-memory tree during the CFG parse")
            .availableIf(useCFG);
        // The argument is optional. Without one, only useSubstitutions is called and the key file
        // is left to the CFG options; with one, that file is checked and set as the key file.
        parser.accepts("use-substitutions", "if set, takes an optional argument which specifies the key file; if the key file is not specified, the key file's name is the same as the given CFG file, except the portion before the last '.' character is appended with '-keys'")
            .availableIf(useCFG)
            .withOptionalArg()
            .ofType(File.class);

        // generate
        OptionSpecBuilder withFrame = parser.accepts("with-frame", "a file with one or more frames in JSON format; each frame will generate a set of 'sentences'")
            .availableIf(generate);
        // The frame file spec is kept so that --contextual-features and --frame-separator can
        // require a frame file argument.
        OptionSpec<File> withFrameArg = withFrame.withRequiredArg().ofType(File.class);

        OptionSpecBuilder withoutFrame = parser.accepts("without-frame", "specifies that generation will be driven by a set of includes and excluded features, not a frame")
            .availableIf(generate);

        // Generation is driven either by a frame file or by include and exclude feature lists. If
        // neither is given, generate prints an error and exits.
        parser.mutuallyExclusive(withFrame, withoutFrame);

        // withValuesSeparatedBy(',') makes "a:x,b:y" arrive as two values, and it also works when
        // the option is repeated.
        parser.accepts("contextual-features", "a comma-separated list of features to include (must be namespaced)")
            .availableIf(withFrameArg)
            .withRequiredArg()
            .describedAs("<feature>[,<feature>]*")
            .withValuesSeparatedBy(',');
        // Only with --without-frame. Blank names are dropped before the set reaches the generator.
        parser.accepts("ignore-role-ordering", "comma separated list of networks that ignore the ordering of Roles during generation")
            .availableIf(withoutFrame)
            .withRequiredArg()
            .describedAs("<network>[,<network>]*")
            .withValuesSeparatedBy(',');
        parser.accepts("no-dangling-selections", "exclude solutions which produce dangling selections (would have been traversed if not for traversal depth cutoff)")
            .availableIf(withoutFrame);
        parser.accepts("ignore-non-text-solutions", "if a solution generated using features doesn't generate text, ignore it (default false)")
            .availableIf(withoutFrame);
        // Available in both generation modes; generate passes it unchanged to every generator
        // call.
        parser.accepts("only-traverse-most-probable", "forces the grammar to only traverse the most probable Systems in either every strata (if running without frame) or in the contextual stratum (if running with frames) in the grammar")
            .availableIf(generate);
        parser.accepts("text-only", "a flag that tells the system to generate text only (no frame or features)")
            .availableIf(generate);

        // Defaults to 0 in generate when absent. Per the help text, 0 means every solution is
        // returned.
        parser.accepts("top-n-solutions", "return the top 'n' solutions, as determined by the SFG's probability ranking; 0 means return all solutions (default)")
            .availableIf(generate)
            .withRequiredArg()
            .ofType(Integer.class);

        // A literal string, not a regex: generate quotes it with Pattern.quote before splitting.
        // Without this option the separator is "//".
        parser.accepts("frame-separator", "a string to separate input frames for generation")
            .availableIf(withFrameArg)
            .withRequiredArg()
            .ofType(String.class);

        // transform
        parser.accepts("substitute-vocabulary", "after generating the CFG from the SFG, substitutes short strings for keywords in the grammar, reducing the" +
                "size of the grammar; creates <name>-subFile.txt and <name>-keyFile.txt files")
                .availableIf(transform);
        // transform passes the negation of this flag to transformToCFG, so leaving it off sends
        // true.
        parser.accepts("filter-redundant-productions", "remove unary productions where a network of some type produces a network of the same type and nothing else")
            .availableIf(transform);

        // The default of 1 means valueOf always returns a value in transform, so the Integer
        // unboxing there is never applied to null.
        parser.accepts("max-traversals", "the maximum times a single network may be traversed (to prevent infinite looping) during transformation")
            .availableIf(transform)
            .withRequiredArg()
            .ofType(Integer.class)
            .defaultsTo(1);

        // validate
        parser.accepts("network", "the specific network/stratum in the SFG to validate")
            .requiredIf(validate)
            .withRequiredArg()
            .ofType(String.class);

        // Listing activations and running validations exclude each other. Each validation flag
        // below is made mutually exclusive with this one.
        OptionSpecBuilder getActivations = parser.accepts("get-activations-only", "returns all possible traversals through the network, along with their assigned probability (no validation occurs)")
            .availableIf(validate);

        OptionSpecBuilder enableInsertionValidation = parser.accepts("insertions", "enable validation of insertions")
                .availableIf(validate);
        // Each validation flag sets one bit in validate's BitSet. When none is given, validate
        // runs the overload that takes no BitSet.
        parser.mutuallyExclusive(getActivations, enableInsertionValidation);

        OptionSpecBuilder enableReferences = parser.accepts("invalid-references", "enable validation of references")
                .availableIf(validate);
        parser.mutuallyExclusive(getActivations, enableReferences);

        OptionSpecBuilder enableConflictingSelections = parser.accepts("conflicting-selections", "enable validation of conflicting selections")
                .availableIf(validate);
        parser.mutuallyExclusive(getActivations, enableConflictingSelections);

        OptionSpecBuilder enableConflictingLexifications = parser.accepts("conflicting-lexifications", "enable validation of conflicting lexifications")
                .availableIf(validate);
        parser.mutuallyExclusive(getActivations, enableConflictingLexifications);

        OptionSpecBuilder enableConflictingSelectionAndLexification = parser.accepts("conflicting-lexification-selection", "enable validation of conflicts")
                .availableIf(validate);
        parser.mutuallyExclusive(getActivations, enableConflictingSelectionAndLexification);

        OptionSpecBuilder invalidOrdering = parser.accepts("invalid-ordering", "enable validation of role ordering")
                .availableIf(validate);
        parser.mutuallyExclusive(getActivations, invalidOrdering);

        OptionSpecBuilder invalidExpansionReferences = parser.accepts("invalid-expansion-references", "enable validation of expansion references")
                .availableIf(validate);
        parser.mutuallyExclusive(getActivations, invalidExpansionReferences);

        // Options available with both parse and generate
        parser.accepts("include-features", "a comma-separated list of features to include (must be namespaced)")
            .availableIf(parse, withoutFrame)
            .withRequiredArg()
            .describedAs("<feature>[,<feature>]*")
            .withValuesSeparatedBy(',');

        parser.accepts("exclude-features", "a comma-separated list of features to exclude (must be namespaced)")
            .availableIf(parse, withoutFrame)
            .withRequiredArg()
            .describedAs("<feature>[,<feature>]*")
            .withValuesSeparatedBy(',');

        // No availableIf is set, so this option is accepted in every mode. In this class only
        // generate's --without-frame branch reads it.
        parser.accepts("traversal-depth", "limits the traversal depth during processing for recursive networks")
            .withRequiredArg()
            .ofType(Integer.class);

        // output file
        parser.acceptsAll(Util.l("o", "output-file"), "a file to which to output the results")
            .availableIf(parse, generate, validate)
            .withOptionalArg()
            .ofType(File.class);
    }

    /**
     * The main method for the SFGEngine. The SFG runtime can be used to parse, generate, transform and validate with the given sfg file.
     * Generating may be done with frames (assumed JSON format) or from a set of included and excluded features.
     */
    public static final void main(String[] args) {

        // Every failure inside this block is caught below and turned into an error message and an
        // exit status.
        try {

            // Unknown options, mutual-exclusion violations and missing required options all throw
            // OptionException here, before any other work is done.
            OptionSet options = parser.parse(args);

            // Help is checked before any grammar is loaded. System.exit(0) halts the JVM
            // immediately, so nothing after it runs.
            if (options.has("help")) {
                parser.printHelpOn(System.out);
                System.exit(0);
            }

            // The logging switches raise specific loggers to DEBUG at run time. The MDC "key"
            // value is attached to this thread's log events, so a logback configuration can route
            // them by that value.
            if (options.has("log-constraints")) {

                // Constraints logging raises only the Stratum logger.
                MDC.put("key", "constraints");
                // The cast to logback's Logger is needed because SLF4J's Logger interface has no
                // setLevel. It works only while logback is the bound SLF4J implementation.
                ch.qos.logback.classic.Logger logger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Stratum.class);
                logger.setLevel(Level.DEBUG);

            } else if (options.has("log-solutions")) {

                // Solutions logging raises the named "solution" logger and the SFGParser logger,
                // but not Stratum.
                MDC.put("key", "solutions");

                // enable solutions logging
                ch.qos.logback.classic.Logger logger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger("com.jalbenix.sfgtoolkit.solution");
                logger.setLevel(Level.DEBUG);

                // enable parser logging
                logger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(SFGParser.class);
                logger.setLevel(Level.DEBUG);

            } else if (options.has("log-both")) {

                // Combined logging raises all three loggers named in the other two branches.
                MDC.put("key", "both");
                // enable constraints and solutions logging
                ch.qos.logback.classic.Logger lstratum = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Stratum.class);
                ch.qos.logback.classic.Logger lsolution = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger("com.jalbenix.sfgtoolkit.solution");
                lstratum.setLevel(Level.DEBUG);
                lsolution.setLevel(Level.DEBUG);

                // enable parser logging
                ch.qos.logback.classic.Logger logger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(SFGParser.class);
                logger.setLevel(Level.DEBUG);

            }

            // --sfg is required by the parser configuration, so this value is present whenever a
            // mode was given.
            File grammar = (File)options.valueOf("sfg");
            // Checks that the path exists and is not a directory before any reading is attempted;
            // either problem ends the process with status 1.
            checkForFileError("sfg", grammar);

            // The grammar is loaded for every mode, including validate, which itself works on the
            // raw file text.
            SFGGrammar engine = newGrammar(grammar.toPath());
            // One builder collects all output of the chosen mode, so nothing is written until the
            // mode finishes without error.
            StringBuilder builder = new StringBuilder();

            // Exactly one branch can match because the four modes exclude each other.
            if (options.has("parse")) {
                parse(engine, options, builder);

            } else if (options.has("generate")) {
                generate(engine, options, builder);

            } else if (options.has("transform")) {
                transform(engine, options, builder);

            } else if (options.has("validate")) {
                // validate receives the File instead of the loaded grammar, because SFGValidator
                // works on the JSON text.
                validate(grammar, options, builder);

            } else {

                // Reached when no mode flag is given, for example only --sfg.
                System.err.println("must specify one of parse, generate, transform, or validate");
                parser.printHelpOn(System.err);
                System.exit(1);
            }

            // Runs after the work is done, so a directory given as the -o target is reported only
            // after processing.
            checkForOutfileError(options);
            if (options.has("o")) {

                // -o may be given without a value; the output then goes to output.txt in the
                // working directory.
                File f = new File("output.txt");
                if (options.hasArgument("o")) {
                    f = (File) options.valueOf("o");
                }
                // FileOutputStream with append=false truncates any existing file, and the output
                // is encoded as UTF-8 whatever the platform default is.
                try (Writer bw = new BufferedWriter(
                                        new OutputStreamWriter(
                                            new FileOutputStream(f, false)
                                            , StandardCharsets.UTF_8))) {
                    bw.write(builder.toString());
                    bw.flush();
                }

            } else {
                // Without -o, the whole accumulated result is printed in one call.
                System.out.println(builder.toString());
            }


            // Logs with logback's session-finalizing marker, which a sifting appender uses to
            // close the appender it opened for the current MDC value before the JVM exits.
            LoggerFactory.getLogger("ROOT").info(ClassicConstants.FINALIZE_SESSION_MARKER, "About to end process");

         } catch (OptionException ex) {

            // Argument errors print the jopt-simple message followed by the full help text.
            System.err.print("Error:  ");
            System.err.println(ex.getMessage());
            try {
                parser.printHelpOn(System.err);
            } catch (IOException e) { }
            // System.exit does not return, so the finally block's exit(0) never runs and the
            // status stays 1.
            System.exit(1);

        } catch(Exception ex) {

            // Other exceptions print only the message and a few stack elements chosen by
            // Util.getLastElements, not the full trace.
            System.err.print("Error:  ");
            System.err.println(ex.getMessage());
            // The 4 is the count of stack elements passed to Util.getLastElements.
            System.err.println(Util.getLastElements(ex.getStackTrace(), 4));
            // As in the OptionException handler, this exit ends the JVM before the finally block
            // can exit with status 0.
            System.exit(1);

         } finally {

            // always terminate the process, even if other threads are still running
            System.exit(0);

        }

    }

    /**
     * Returns the regex used to split each --input value into sentences.
     */
    private static String getSentenceSplitter(OptionSet options) {

        String splitter = "//";
        if (options.has("sentence-splitter")) {
            splitter = (String)options.valueOf("sentence-splitter");
        }

        return splitter;
    }

    /**
     * Builds a map from network name to feature-count mode. An argument without a ":network"
     * suffix is stored under the empty-string key.
     */
    private static Map<String, Integer> getOptimizeFeatureCount(OptionSet options) {

        Map<String, Integer> map = new HashMap<>();

        if (options.has("optimize-feature-count")) {
            // The option has no value separator, so each repetition of --optimize-feature-count
            // supplies one list entry.
            List<String> arguments = (List<String>)options.valuesOf("optimize-feature-count");

            for (String argument : arguments) {

                // For example, "max:clause" gives value "max" and network "clause", and "min"
                // gives network "". Parts after a second ':' are ignored.
                String[] parts = argument.split(":");
                String value = parts[0];
                String network = "";
                // A repeated network name overwrites the earlier entry in the map, so the last
                // occurrence wins.
                if (1 < parts.length) {
                    network = parts[1];
                }

                // -1 minimizes, 1 maximizes, 0 turns the optimization off
                if ("min".equals(value)) {
                    map.put(network, SFGParser.ParseInternals.OPTIMIZE_FEATURE_COUNT_MIN);
                } else if ("max".equals(value)) {
                    map.put(network, SFGParser.ParseInternals.OPTIMIZE_FEATURE_COUNT_MAX);
                } else if ("off".equals(value)) {
                    map.put(network, SFGParser.ParseInternals.OPTIMIZE_FEATURE_COUNT_OFF);
                } else {
                    // Any word other than min, max or off ends the process with status 1 instead
                    // of being skipped.
                    System.err.println("Invalid optimize-feature-count argument part " + value);
                    System.exit(1);
                }
            }

        }
        // Empty when the option is absent, so parse then applies no feature-count settings.
        return map;
    }

    /**
     * Same scheme as getOptimizeFeatureCount, but only "on" and "off" are accepted. For example,
     * "on:clause" maps "clause" to the role-count-on constant.
     */
    private static Map<String, Integer> getOptimizeRoleCount(OptionSet options) {

        Map<String, Integer> map = new HashMap<>();

        if (options.has("optimize-role-count")) {
            List<String> arguments = (List<String>)options.valuesOf("optimize-role-count");

            for (String argument : arguments) {

                // A value with no ':' leaves network as the empty string.
                String[] parts = argument.split(":");
                String value = parts[0];
                String network = "";
                if (1 < parts.length) {
                    network = parts[1];
                }

                // 1 turns the optimization on, 0 turns it off
                if ("on".equals(value)) {
                    map.put(network, SFGParser.ParseInternals.OPTIMIZE_ROLE_COUNT_ON);
                } else if ("off".equals(value)) {
                    map.put(network, SFGParser.ParseInternals.OPTIMIZE_ROLE_COUNT_OFF);
                } else {
                    // Any word other than on or off ends the process with status 1.
                    System.err.println("Invalid optimize-role-count argument part " + value);
                    System.exit(1);
                }
            }

        }
        return map;
    }

    /**
     * Collects the values of a comma-separated feature option into a list. The features argument
     * is the option name, such as "include-features".
     */
    private static List<String> getFeatures(OptionSet options, String features) {

        List<String> toInclude = new ArrayList<>();

        if (options.has(features)) {

            // jopt-simple already splits on ',' for these options, so each value normally holds
            // one feature.
            List<String> values = (List<String>)options.valuesOf(features);
            // need to split these values
            for (String val : values) {

                // Splitting again is still needed when values are not pre-split. Consecutive
                // commas produce empty pieces, which the check below drops.
                String[] split = val.split(",");
                for (String v : split) {
                    // Pieces that are blank after trimming are skipped, but kept pieces are added
                    // as given, without trimming.
                    if (null != v && !"".equals(v.trim())) {
                        toInclude.add(v);
                    }
                }
            }
        }

        // An absent option gives an empty list, which callers turn into empty include or exclude
        // sets.
        return toInclude;
    }

    /**
     * Parse mode: gathers the input sentences, builds the parse settings and tokenizer, creates a
     * plain or CFG-backed SFGParser, and calls doParse once per distinct sentence, in input order.
     */
    private static void parse(SFGGrammar engine, OptionSet options, StringBuilder builder) throws Exception {

        // A LinkedHashSet keeps the first-seen order and drops duplicates, so a sentence given
        // twice is parsed once.
        LinkedHashSet<String> input = new LinkedHashSet<>();

        // One of --input or --input-file must be present; the final else exits otherwise.
        if (options.has("input")) {
            String splitter = getSentenceSplitter(options);

            List<String> inputStrings = (List<String>)options.valuesOf("input");
            // need to split these values
            for (String s : inputStrings) {
                // Each --input value may hold several sentences. A splitter that never matches
                // leaves the whole value as one sentence.
                String[] sentences = s.split(splitter);
                // Trailing empty strings are discarded by String.split, but an empty piece in the
                // middle, from two splitters in a row, is added as an empty sentence.
                input.addAll(Arrays.asList(sentences));
            }

        } else if (options.has("input-file")) {
            // The file is checked before it is opened, so a missing file ends with the help text
            // instead of an exception.
            File inputFile = (File) options.valueOf("input-file");
            checkForFileError("input-file", inputFile);
            try (BufferedReader reader = Util.getBufferedFileReader(inputFile)) {
                // only the first line of the input file is read
                input.add(reader.readLine());
            }
        } else {
            // Both input options being absent is not rejected by the option parser, so it is
            // checked here.
            System.err.println("--parse option must include either --input or --input-file");
            System.exit(1);
        }

        // remove any nulls
        input.remove(null);

        // An empty input file makes readLine return null. That null is removed just above, so the
        // loop below then parses nothing and output stays empty.
        List<String> toInclude = getFeatures(options, "include-features");
        List<String> toExclude = getFeatures(options, "exclude-features");
        boolean outputFrames = options.has("do-output-frames");

        // process all of the ParseInternals stuff
        SFGParser.ParseInternals pi = new SFGParser.ParseInternals();

        // DEFAULT_NETWORK settings turn both optimizations off; the option parser guarantees no
        // per-network settings come with this flag.
        if (options.has("disable-optimizations")) {
            pi.setConfig(SFGParser.ParseInternals.DEFAULT_NETWORK, SFGParser.ParseInternals.NetworkConfig.OPTIMIZE_FEATURE_COUNT, Integer.valueOf(SFGParser.ParseInternals.OPTIMIZE_FEATURE_COUNT_OFF));
            pi.setConfig(SFGParser.ParseInternals.DEFAULT_NETWORK, SFGParser.ParseInternals.NetworkConfig.OPTIMIZE_ROLE_COUNT, Integer.valueOf(SFGParser.ParseInternals.OPTIMIZE_ROLE_COUNT_OFF));
        } else {

            // Each map key, including "" for an argument without a network, is passed to setConfig
            // as the network name.
            Map<String, Integer> featureOptimizations = getOptimizeFeatureCount(options);
            for (Map.Entry<String, Integer> entry : featureOptimizations.entrySet()) {
                pi.setConfig(entry.getKey(), SFGParser.ParseInternals.NetworkConfig.OPTIMIZE_FEATURE_COUNT, entry.getValue());
            }

            // Role-count settings are applied after feature-count ones, but they set a different
            // config key, so the order does not matter.
            Map<String, Integer> roleOptimizations = getOptimizeRoleCount(options);
            for (Map.Entry<String, Integer> entry : roleOptimizations.entrySet()) {
                pi.setConfig(entry.getKey(), SFGParser.ParseInternals.NetworkConfig.OPTIMIZE_ROLE_COUNT, entry.getValue());
            }
        }

        // The value arrives as an Integer because the option is declared ofType(Integer.class).
        if (options.has("prune")) {
            pi.setConfig(SFGParser.ParseInternals.ParseConfig.LOOKBACK, options.valueOf("prune"));
        }

        // default tokenization keeps tagged spans together and otherwise splits on spaces and punctuation
        Pattern tokenizer = DEFAULT_TOKENIZER;
        // A custom tokenizer replaces the default. An invalid regex ends the process with status 1
        // before any parsing starts.
        if (options.has("tokenizer")) {
            String regex = (String)options.valueOf("tokenizer");
            try {
                // The pattern is used with find, so its matches become tokens and the text between
                // matches is ignored.
                tokenizer = Pattern.compile(regex);
            } catch (PatternSyntaxException e) {
                System.err.println("invalid regex for --tokenizer option: " + e.getMessage());
                System.exit(1);
            }
        }

        // Set in exactly one branch below: CFG-backed when --use-cfg is given, plain otherwise.
        SFGParser parser = null;

        // parse
        boolean useCFG = options.has("use-cfg");
        // Each CFGOptions call below returns the options object, and the code keeps that return
        // value each time.
        if (useCFG) {
            Grammar.CFGOptions cfgOptions = new Grammar.CFGOptions();

            File cfg = (File) options.valueOf("use-cfg");
            checkForFileError("use-cfg", cfg);

            // The CFG file is checked for existence before its path is stored.
            cfgOptions.setCFG(cfg.toPath());
            String startNetwork = (String) options.valueOf("start-network");
            cfgOptions.setStartNetwork(startNetwork);

            // Substitutions are enabled first, then an explicit key file is attached only when the
            // option has a value.
            if (options.has("use-substitutions")) {
                cfgOptions = cfgOptions.useSubstitutions();

                // hasArgument tells "--use-substitutions" from "--use-substitutions keys.txt";
                // only the second form checks and sets a key file.
                if (options.hasArgument("use-substitutions")) {
                    File keys = (File) options.valueOf("use-substitutions");
                    checkForFileError("use-substitutions", keys);
                    cfgOptions = cfgOptions.setKeys(keys.toPath());
                }
            }
            // Turns skipping on and sets the skip width from the option's Integer value.
            if (options.has("allow-skipping")) {
                cfgOptions = cfgOptions.allowSkipping();
                cfgOptions = cfgOptions.setSkipWidth((Integer)options.valueOf("allow-skipping"));
            }

            // Skipping implies partial solutions, matching the --allow-skipping help text, so
            // either option turns them on.
            if (options.has("allow-skipping") || options.has("allow-partial-solutions")) {
                cfgOptions = cfgOptions.returnPartialSolutions();
            }

            // The remaining flags each enable one CFG behavior and are independent of each other.
            if (options.has("fail-on-cfg-failure")) {
                cfgOptions = cfgOptions.failOnCFGFailure();
            }

            if (options.has("cfg-limit-results")) {
                cfgOptions = cfgOptions.setLimitResults((Integer)options.valueOf("cfg-limit-results"));
            }

            if (options.has("use-tree")) {
                cfgOptions = cfgOptions.useTree();
            }

            if (options.has("use-filtering")) {
                cfgOptions = cfgOptions.useFiltering();
            }

            // The plain and CFG-backed parsers are used the same way from here on.
            parser = new SFGParser(engine, cfgOptions);

        } else {
            // Without a CFG, the parser is built from the grammar alone.
            parser = new SFGParser(engine);
        }

        // Sentences are parsed one after another, and each appends its results to the same
        // builder.
        for (String sentence : input) {
            // Each sentence gets fresh copies of the include and exclude lists, so changes made to
            // the sets during one parse do not carry over to the next.
            doParse(parser, pi, tokenizer, sentence, new HashSet<>(toInclude), new HashSet<>(toExclude), outputFrames, builder);
        }

    }

    /**
     * Generate mode: produces text, or full GeneratedResult objects, either from frames in a JSON
     * file or from include and exclude feature lists, and appends each result followed by a "//"
     * line.
     */
    private static void generate(SFGGrammar engine, OptionSet options, StringBuilder builder) throws Exception {

        // text-only selects the generate/List<String> calls; otherwise the generateResult(s) calls
        // return GeneratedResult objects, which are appended through toString.
        boolean textOnly = options.has("text-only");

        SFGGenerator generator = new SFGGenerator(engine);
        // generate from frames or from a set of SFG features (pass those in through the CLI)
        int topNSolutions = 0;
        // Explicit Integer cast because valueOf on a string key returns Object. Without the
        // option, 0 is passed.
        if (options.has("top-n-solutions")) {
            topNSolutions = (Integer)options.valueOf("top-n-solutions");
        }
        // Passed unchanged to whichever generator call runs.
        boolean onlyTraverseMostProbable = options.has("only-traverse-most-probable");

        // The option parser rules out --with-frame together with --without-frame; neither being
        // given is handled in the final else.
        if (options.has("with-frame")) {

            // TODO: do we want arrays as well?
            File f = (File)options.valueOf("with-frame");
            // Checked before the frame file is read, so a missing file ends with the help text.
            checkForFileError("with-frame", f);

            // get any included contextual features
            Set<String> contextualOptions = new HashSet<>();
            // Blank entries are dropped. Duplicates collapse because the values are collected into
            // a set.
            if (options.has("contextual-features")) {

                List<String> contextualFeatures = (List<String>) options.valuesOf("contextual-features");
                // The filter drops null and empty strings, which can come from consecutive commas.
                contextualOptions.addAll(contextualFeatures.stream().filter(s -> !Strings.isNullOrEmpty(s)).collect(Collectors.toSet()));
            }

            // The frame file is decoded as UTF-8 explicitly, unlike newGrammar(Path), which uses
            // the platform default.
            String s = new String(Files.readAllBytes(f.toPath()), Charset.forName("UTF-8"));

            // A literal separator, used only when it actually appears in the file.
            String separator = "//";
            if (options.has("frame-separator")) {
                separator = (String)options.valueOf("frame-separator");
            }

            // A file without the separator is treated as a single frame and goes to the else
            // branch.
            if (s.contains(separator)) {

                // Pattern.quote makes regex characters in the separator literal. For example,
                // "a//b" splits into frames "a" and "b", and trailing empty pieces are dropped by
                // split.
                String[] frameSet = s.split(Pattern.quote(separator));
                for (String frame : frameSet) {
                    // The same generator settings apply to every frame; each frame is converted
                    // with Util.f before generation.
                    if (textOnly) {
                        List<String> results = generator.generate(Util.f(frame), contextualOptions, topNSolutions, onlyTraverseMostProbable);
                        buildResultString(builder, results);
                    } else {
                        List<GeneratedResult> results = generator.generateResult(Util.f(frame), contextualOptions, topNSolutions, onlyTraverseMostProbable);
                        buildResultString(builder, results);
                    }

                    // Adds a second "//" line after each frame's results. For example, two frames
                    // with one result each give "r1\n//\n\n//\nr2\n//\n\n//\n", which marks frame
                    // boundaries.
                    builder.append("\n//\n");
                }

            } else {

                // Single-frame path: the result strings are not followed by the extra frame
                // separator.
                if (textOnly) {
                    List<String> results = generator.generate(Util.f(s), contextualOptions, topNSolutions, onlyTraverseMostProbable);
                    buildResultString(builder, results);

                } else {
                    List<GeneratedResult> results = generator.generateResult(Util.f(s), contextualOptions, topNSolutions, onlyTraverseMostProbable);
                    buildResultString(builder, results);
                }

            }

        } else if (options.has("without-frame")) {

            // get any included features
            List<String> toInclude = getFeatures(options, "include-features");
            // Include and exclude lists come from the same options the parse mode uses.
            List<String> toExclude = getFeatures(options, "exclude-features");

            // get any networks that will not be processing Role order
            Set<String> ignoreRoleOrdering = new HashSet<>();
            // The option values are already split on ',', and blank names are filtered out.
            if (options.has("ignore-role-ordering")) {
                // valuesOf returns a wildcard list here, so it is cast to List<String> before
                // streaming.
                ignoreRoleOrdering.addAll(((List<String>) options.valuesOf("ignore-role-ordering")).stream().filter(n -> !Strings.isNullOrEmpty(n)).collect(Collectors.toSet()));
            }

            // Both flags are plain switches passed straight to the generator.
            boolean noDanglingSelections = options.has("no-dangling-selections");
            boolean ignoreNonTextSolutions = options.has("ignore-non-text-solutions");

            // default traversal depth is 10
            int traversalDepth = 10;
            // Replaces the default depth of 10 only when --traversal-depth is given.
            if (options.has("traversal-depth")) {
                traversalDepth = (Integer)options.valueOf("traversal-depth");
            }

            // Both calls take the same eight arguments in the same order; they differ only in what
            // they return.
            if (textOnly) {

                List<String> results = generator.generate(
                        new HashSet(toInclude),
                        new HashSet(toExclude),
                        traversalDepth,
                        noDanglingSelections,
                        topNSolutions,
                        ignoreNonTextSolutions,
                        ignoreRoleOrdering,
                        onlyTraverseMostProbable);

                buildResultString(builder, results);

            } else {

                // Raw HashSet copies of the lists are passed, so the generator never receives the
                // lists themselves.
                List<GeneratedResult> results = generator.generateResults(
                        new HashSet(toInclude),
                        new HashSet(toExclude),
                        traversalDepth,
                        noDanglingSelections,
                        topNSolutions,
                        ignoreNonTextSolutions,
                        ignoreRoleOrdering,
                        onlyTraverseMostProbable);

                buildResultString(builder, results);
            }

        } else {
            // Neither generation source was given; the option parser does not require one, so it
            // is checked here.
            System.err.println("generate options must include either --with-frame or --without-frame");
            System.exit(1);
        }

    }

    /**
     * Validate mode: reads the SFG file text, checks that the requested network exists, then
     * either lists possible activations or runs the selected validations and reports their
     * messages.
     */
    private static void validate(File grammar, OptionSet options, StringBuilder builder) throws Exception {

        // The validator is given the raw JSON text on each call rather than a loaded grammar.
        SFGValidator validator = new SFGValidator();

        // Get the full SFG file
        String sfg = null;
        // The whole file is read into one string, and try-with-resources closes the reader.
        try (BufferedReader buffer = Util.getBufferedFileReader(grammar)) {
            // Lines are rejoined with "\n", so the original line breaks survive except for a final
            // trailing newline.
            sfg = buffer.lines().collect(Collectors.joining("\n"));
        }

        // --network is required whenever --validate is given, so this is non-null here.
        String network = (String) options.valueOf("network");

        // check for network validity
        TreeSet<String> names = validator.getStrataNames(sfg);
        // Exact, case-sensitive lookup in the stratum names the validator reads from the file. An
        // unknown name ends with status 1.
        if (!names.contains(network)) {
            System.err.println("--network option '" + network + "' is invalid for the provided --sfg");
            System.exit(1);
        }

        // The option parser guarantees no validation flags accompany this one, so the BitSet path
        // is skipped entirely.
        if (options.has("get-activations-only")) {

            // Each activation is written on its own line using its toString form.
            List<SFGValidator.FeatureActivations> fas = validator.possibleActivationsFor(network, sfg);
            for (SFGValidator.FeatureActivations fa : fas) {
                builder.append(fa.toString());
                builder.append("\n");
            }

        } else {

            List<SFGValidator.ValidationMessage> messages = null;

            // validate
            BitSet bs = new BitSet();
            // Each flag sets its own bit. For example, --insertions --invalid-ordering sets the
            // two bits named by VALIDATE_INSERTIONS and VALIDATE_ORDERING.
            if (options.has("conflicting-lexification-selection")) { bs.set(SFGValidator.VALIDATE_CONFLICTING_SELECTION_AND_LEXIFICATION); }
            if (options.has("conflicting-lexifications")) { bs.set(SFGValidator.VALIDATE_CONFLICTING_LEXIFICATIONS); }
            if (options.has("conflicting-selections")) { bs.set(SFGValidator.VALIDATE_CONFLICTING_SELECTIONS); }
            if (options.has("insertions")) { bs.set(SFGValidator.VALIDATE_INSERTIONS); }
            if (options.has("invalid-references")) { bs.set(SFGValidator.VALIDATE_REFERENCES); }
            if (options.has("invalid-ordering")) { bs.set(SFGValidator.VALIDATE_ORDERING); }
            if (options.has("invalid-expansion-references")) { bs.set(SFGValidator.VALIDATE_EXPANSIONS); }

            // No flags selected means the overload without a BitSet, which per the --validate help
            // text runs all validations.
            if (bs.isEmpty()) {
                // The same network and SFG text go to both overloads; only the selection of checks
                // differs.
                messages = validator.validateBigNetwork(network, sfg);
            } else {
                // Only the checks whose bits are set are requested.
                messages = validator.validateBigNetwork(network, sfg, bs);
            }

            // The message count comes first, for example "Found 2 validation messages", followed
            // by each message and a "--" line.
            builder.append("Found ");
            builder.append(messages.size());
            builder.append(" validation messages\n");

            // With no messages, the output is just the count line.
            for (SFGValidator.ValidationMessage vm : messages) {
                builder.append(vm.toString());
                builder.append("\n--\n");
            }

        }

    }

    /**
     * Transform mode: converts the loaded grammar into a CFG named after the SFG file's base name
     * and reports the root network identifier.
     */
    private static void transform(SFGGrammar engine, OptionSet options, StringBuilder builder) throws Exception {

        SFGTransformer transformer = new SFGTransformer(engine);
        // --sfg is reread here so that the file name can serve as the CFG base name.
        File grammar = (File)options.valueOf("sfg");

        // strip off "extension"
        String name = grammar.getName();

        // Only the last extension is removed: "algebra.json" becomes "algebra" and "my.sfg.json"
        // becomes "my.sfg". A name without '.' is used unchanged.
        if (name.contains(".")) {
            // A name starting with '.' and containing no other dot, such as ".json", becomes the
            // empty string because lastIndexOf returns 0.
            name = name.substring(0, name.lastIndexOf("."));
        }

        // Always present because --max-traversals defaults to 1.
        int maxTraversals = (Integer)options.valueOf("max-traversals");
        boolean substituteVocabulary = options.has("substitute-vocabulary");
        boolean filterRedundantProductions = options.has("filter-redundant-productions");

        // The third argument is true unless --filter-redundant-productions was given.
        String root = transformer.transformToCFG(name, maxTraversals, !filterRedundantProductions, substituteVocabulary);
        // Starts with a newline, so the identifier line is separated from anything printed before
        // it.
        builder.append("\nRoot network identifier:  " + root);

    }

    /**
     * Tokenizes one sentence, parses it, and appends each solution as the joined tokens, the
     * tokens as JSON and, if requested, the solution's frames, followed by a "//" line.
     */
    private static void doParse(SFGParser p, SFGParser.ParseInternals pi, Pattern pattern, String s, Set<String> required, Set<String> rejected, boolean outputFrames, StringBuilder builder) throws Exception {

        // Tokens are the successive matches of the pattern; the text between matches, such as
        // spaces, is dropped.
        List<Token> toks = new ArrayList<>();
        Matcher m = pattern.matcher(s);

        // Each token gets its position among the matches as its index, starting at 0. The third
        // Token argument is always 0 here.
        int i = 0;
        while (m.find()) {
            // With DEFAULT_TOKENIZER, "<np>the dogs</np> bite." gives two tokens: "<np>the
            // dogs</np>" at index 0 and "bite" at index 1.
            toks.add(new Token(m.group(), i++, 0));
        }

        List<List<Token>> results = null;
        List<List<Frame>> frames = new ArrayList<>();

        // The frame-collecting overload fills the frames list, which the output loop reads by the
        // same index as results.
        if (outputFrames) {
            // frames starts empty and is filled by the parser; frames.get(j) below relies on one
            // list per result.
            results = p.parse(pi, toks, frames, required, rejected);
        } else {
            // Without frames the frames list stays empty and is never read.
            results = p.parse(pi, toks, required, rejected);
        }

        // output results
        int len = results.size();
        // Results are written in the order the parser returned them.
        for (int j = 0; j < len; j++) {

            List<Token> result = results.get(j);
            for (Token t : result) {
                builder.append(t.token);
                builder.append(" ");
            }

            // delete the last space, if any token put one there
            if (!result.isEmpty()) {
                // Removes the trailing space after the last token; an empty result has none to
                // remove.
                builder.deleteCharAt(builder.length() - 1);
            }

            // The token text line is always ended with a newline, even for an empty result.
            builder.append("\n");

            try {
                // The JSON form of the token list follows on the next line. Serialization failures
                // become unchecked exceptions, which main reports with status 1.
                builder.append(Util.toJsonString(result));
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }

            // Each frame of this solution is written on its own line after the JSON.
            if (outputFrames) {

                // show frames!
                List<Frame> frameList = frames.get(j);
                for (Frame frame : frameList) {
                    builder.append("\n");
                    builder.append(Util.frameToString(frame));
                }

            }

            builder.append("\n//\n");
        }
    }


    ////////
    // output routines

    private static void buildResultString(StringBuilder builder, List<?> results) {

        // Appends each result's toString followed by a "//" line. For example, results "a" and "b"
        // give "a\n//\nb\n//\n", and an empty list appends nothing.
        for (Object result : results) {
            builder.append(result.toString());
            builder.append("\n//\n");
        }
    }

    /**
     * Rejects an -o target that is an existing directory. A missing file is allowed, since the
     * writer creates it.
     */
    private static void checkForOutfileError(OptionSet options) {

        if (options.has("o")) {
            // Uses the same default file name as main, so the path checked is the one main writes
            // to.
            File f = new File("output.txt");
            if (options.hasArgument("o")) {
                f = (File) options.valueOf("o");
            }

            // Called before writing, so the process ends with status 1 and no partial write is
            // attempted.
            if (f.isDirectory()) {
                System.err.print("Error:  ");
                System.err.println("specific output file " + f.getAbsolutePath() + " is a Directory");
                System.exit(1);
            }
        }

    }

    /**
     * Common precondition check for every input file option: the path must exist and must not be a
     * directory. Otherwise the process exits with status 1 after printing the help text.
     */
    private static void checkForFileError(String option, File file) throws IOException {

        // The option name appears in the message, for example "Specified sfg file /abs/path does
        // not exist".
        if (!file.exists()) {
            System.err.println("Error:  Specified " + option + " file " + file.getAbsolutePath() + " does not exist");
            parser.printHelpOn(System.err);
            System.exit(1);
        }

        // A directory passes the existence check, so it needs this separate test.
        if (file.isDirectory()) {
            System.err.println("Error:  Specified " + option + " file " + file.getAbsolutePath() + " is a directory, not a file");
            parser.printHelpOn(System.err);
            System.exit(1);
        }
    }

    /**
     * The first alternative keeps a tagged span as one token: "<x>" captures the tag name, and the
     * backreference \1 requires the matching closing tag, so "<np>the dog</np>" stays whole.
     * Otherwise a token is a run of characters other than space, '.', ',' and '?'. At each
     * position the tagged form is tried first.
     */
    private static final Pattern DEFAULT_TOKENIZER = Pattern.compile("(?:<(.*?)>.*?<\\/\\1>)|[^ .,?]+");
}
