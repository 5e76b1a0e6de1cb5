/*
 * Tests token streaming into SFGParser.parseStream. A background thread writes words into a
 * PipedTokenOutputStream once the parser has connected to it, then closes it. The parser uses a
 * CFG that SFGTransformer writes into the temporary directory from the dogs example. Handlers
 * record each reported window by its offset and words. The tests also check that invokeToExit can
 * end the stream early, and that a piped read blocks until a token arrives and gives null after
 * close.
 */
package com.jalbenix.sfgtoolkit.streaming;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalbenix.sfgtoolkit.Frame;
import com.jalbenix.sfgtoolkit.SFGEngine;
import com.jalbenix.sfgtoolkit.SFGParser;
import com.jalbenix.sfgtoolkit.SFGTransformer;
import com.jalbenix.sfgtoolkit.Token;
import com.jalbenix.sfgtoolkit.dynamicparser.Grammar;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StreamTest {

    static final Path DOGS = Paths.get("examples/dogs.json");

    /**
     * JUnit injects a fresh temporary directory; transformToCFG writes the CFG files there and the
     * parser reads dogs.txt back from it.
     */
    @TempDir
    Path dir;

    /** Writes the words from another thread once parseStream has connected the pipe, then closes it. */
    static PipedTokenOutputStream writeLater(String text) {
        PipedTokenOutputStream out = new PipedTokenOutputStream();
        new Thread(() -> {
            try {
                // Polling every 10 ms delays writing until parseStream has attached its reading
                // end to this stream.
                while (!out.isConnected()) {
                    Thread.sleep(10);
                }
                String[] words = text.split(" ");
                for (int i = 0; i < words.length; i++) {
                    out.write(new Token(words[i], i, 0));
                }
                // Closing ends the stream, which is what lets parseStream return
                // END_OF_STREAM_REACHED.
                out.close();
            } catch (Exception e) {
                // A failure here ends only this thread; it does not fail the test directly, though
                // the test's own assertions then fail.
                throw new RuntimeException(e);
            }
        }).start();
        return out;
    }

    @Test
    void parseStreamReportsEachWindowWithItsFrames() throws Exception {
        // transformToCFG returns the root network's name, which becomes the parser's start
        // network.
        String root = new SFGTransformer(SFGEngine.newGrammar(DOGS)).transformToCFG(dir.resolve("dogs").toString(), 1, true, false);
        SFGParser parser = new SFGParser(SFGEngine.newGrammar(DOGS), new Grammar.CFGOptions().setCFG(dir.resolve("dogs.txt")).setStartNetwork(root));

        // "offset words" -> the features of the frames handed over with that result
        Map<String, Set<String>> found = new HashMap<>();
        // Results are keyed by offset plus words, so a window reported twice keeps only its last
        // feature set.
        ParseResultHandler handler = (offset, stratum, tokens, alternatives, frames) -> {
            String words = tokens.stream().map(Token::getToken).collect(Collectors.joining(" "));
            Set<String> features = new HashSet<>();
            frames.forEach(fs -> fs.forEach(f -> features.addAll(f.getFeatures())));
            found.put(offset + " " + words, features);
        };
        assertEquals(StreamExit.END_OF_STREAM_REACHED, parser.parseStream(writeLater("dogs bark cats sleep"), new ImmutableFeaturesSet(), 4, handler));
        // With a window of 4, each offset is reported with the words from that point: offsets 0
        // and 2 give agent-plus-process pairs, and offsets 1 and 3 give a lone verb read as a
        // command.
        assertEquals(Map.of("0 dogs bark", Set.of("dog", "bark"), "1 bark", Set.of("command", "bark"),
                "2 cats sleep", Set.of("cat", "sleep"), "3 sleep", Set.of("command", "sleep")), found);

        ParseResultHandler quitter = new ParseResultHandler() {
            @Override
            public void receiveResults(int offset, int stratum, List<Token> tokens, List<List<Token>> alternatives, List<List<Frame>> frames) {
            }

            @Override
            public void invokeToExit(long tokenCount, long runningTime, Runnable onExit) {
                // Running onExit straight away stops the parse, so parseStream returns USER_EXITED
                // instead of END_OF_STREAM_REACHED.
                onExit.run();
            }
        };
        assertEquals(StreamExit.USER_EXITED, parser.parseStream(writeLater("dogs bark"), new ImmutableFeaturesSet(), 4, quitter));
    }

    @Test
    void noiseBetweenAdjacentWordsBreaksThePairWithAndWithoutSkipping() throws Exception {
        String root = new SFGTransformer(SFGEngine.newGrammar(DOGS)).transformToCFG(dir.resolve("dogs").toString(), 1, true, false);
        // Both the default options and skipping with width 1 must give the same single result.
        for (Grammar.CFGOptions options : List.of(new Grammar.CFGOptions(), new Grammar.CFGOptions().allowSkipping().setSkipWidth(1))) {
            SFGParser parser = new SFGParser(SFGEngine.newGrammar(DOGS), options.setCFG(dir.resolve("dogs.txt")).setStartNetwork(root));
            List<String> found = new ArrayList<>();
            ParseResultHandler handler = (offset, stratum, tokens, alternatives, frames) ->
                    found.add(offset + " " + tokens.stream().map(Token::getToken).collect(Collectors.joining(" ")));
            // "dogs ^ bark" allows no gap, so the unknown "xyz" leaves only the command "bark"
            assertEquals(StreamExit.END_OF_STREAM_REACHED, parser.parseStream(writeLater("dogs xyz bark"), new ImmutableFeaturesSet(), 3, handler));
            assertEquals(List.of("2 bark"), found);
        }
    }

    @Test
    void readBlocksUntilATokenIsWrittenAndGivesNullAfterClose() throws Exception {
        PipedTokenOutputStream out = new PipedTokenOutputStream();
        // The input stream is tied to the output stream when it is constructed, so reads take what
        // the other thread writes.
        PipedTokenInputStream in = new PipedTokenInputStream(out);
        new Thread(() -> {
            try {
                Thread.sleep(300);
                out.write(new Token("dogs", 0, 0));
                out.close();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
        long start = System.nanoTime();
        assertEquals("dogs", in.read().getToken());
        // The writer sleeps 300 ms; the check allows 250 ms to leave room for timer and scheduling
        // slack.
        assertTrue(System.nanoTime() - start >= 250_000_000L);
        // After close, read gives null rather than blocking.
        assertNull(in.read());
    }
}
