/*
 * Turns a parse tree of the lexicon definition language into nested maps: network name to
 * semification name to lex to an ordered set of feature sets. Each visit builds the map for its
 * own level from a name atom and its children, and the merge helpers fold sibling results in,
 * combining entries that share a name at each level and uniting the sets at the bottom. Atoms
 * yield strings with quotes removed, and sets yield LinkedHashSets built by aggregateResult.
 */
package com.jalbenix.sfgtoolkit.lex.language;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.ParseTree;

public class LexiconBuilder extends LexiconDefinitionLanguageBaseVisitor<Object> {

    @Override
    public Object visitNetworks(LexiconDefinitionLanguageParser.NetworksContext ctx) {
        Map<String, Map<String, Map<String, Set<Set<Object>>>>> current = new HashMap<>();
        int n = ctx.getChildCount();
        for (int i = 0; i < n; i++) {
            ParseTree c = ctx.getChild(i);
            Map<String, Map<String, Map<String, Set<Set<Object>>>>> childResult
                    = (Map<String, Map<String, Map<String, Set<Set<Object>>>>>) c.accept(this);
            mergeNetworksMaps(current, childResult);
        }
        return current;
    }

    <T> void mergeNetworksMaps(Map<String, Map<String, Map<String, Set<T>>>> m1,
            Map<String, Map<String, Map<String, Set<T>>>> m2) {
        // Error nodes and unnamed blocks left by the parser's recovery visit to null; they are
        // skipped so the rest of the file still loads.
        if (null == m2) return;
        for (String k2 : m2.keySet()) {
            if (null == k2) continue;
            // A network name seen again is merged level by level rather than replaced, so two
            // blocks for one network both add their semifications.
            if (m1.containsKey(k2)) {
                Map<String, Map<String, Set<T>>> mv1 = m1.get(k2);
                Map<String, Map<String, Set<T>>> mv2 = m2.get(k2);
                mergeNetworkMaps(mv1, mv2);
            } else {
                m1.put(k2, m2.get(k2));
            }
        }
    }

    @Override
    public Object visitNetwork(LexiconDefinitionLanguageParser.NetworkContext ctx) {
        Map<String, Map<String, Map<String, Set<Set<Object>>>>> map = new HashMap<>();

        // Child 1 is the network's name; children 2 to n-2 are merged as its contents, so the
        // first and last children are left out.
        ParseTree atom = ctx.getChild(1);
        String network = (String) atom.accept(this);
        Map<String, Map<String, Set<Set<Object>>>> current = new HashMap<>();

        int n = ctx.getChildCount();
        for (int i = 2; i < n - 1; i++) {
            ParseTree c = ctx.getChild(i);
            Map<String, Map<String, Set<Set<Object>>>> childResult
                    = (Map<String, Map<String, Set<Set<Object>>>>) c.accept(this);
            mergeNetworkMaps(current, childResult);
        }
        map.put(network, current);
        return map;
    }

    <T> void mergeNetworkMaps(Map<String, Map<String, Set<T>>> m1,
            Map<String, Map<String, Set<T>>> m2) {
        if (null == m2) return;
        for (String k2 : m2.keySet()) {
            if (null == k2) continue;
            if (m1.containsKey(k2)) {
                Map<String, Set<T>> mv1 = m1.get(k2);
                Map<String, Set<T>> mv2 = m2.get(k2);
                mergeSetMaps(mv1, mv2);
            } else {
                m1.put(k2, m2.get(k2));
            }
        }
    }

    @Override
    public Object visitSemification(LexiconDefinitionLanguageParser.SemificationContext ctx) {
        Map<String, Map<String, Set<Set<Object>>>> map = new HashMap<>();

        ParseTree atom = ctx.getChild(1);
        String sem = (String) atom.accept(this);
        Map<String, Set<Set<Object>>> current = new HashMap<>();

        int n = ctx.getChildCount();
        for (int i = 2; i < n - 1; i++) {
            ParseTree c = ctx.getChild(i);
            Map<String, Set<Set<Object>>> childResult = (Map<String, Set<Set<Object>>>) c.accept(this);
            mergeSetMaps(current, childResult);
        }
        map.put(sem, current);
        return map;
    }

    <T> void mergeSetMaps(Map<String, Set<T>> m1,
            Map<String, Set<T>> m2) {
        if (null == m2) return;
        for (String k2 : m2.keySet()) {
            if (null == k2) continue;
            if (m1.containsKey(k2)) {
                Set<T> s = m1.get(k2);
                // At the lex level sets are united, so a lex defined twice under the same
                // semification keeps the feature sets of both.
                s.addAll(m2.get(k2));
            } else {
                // When a key is new, m1 takes m2's value object itself, not a copy, so later
                // merges into m1 change that object.
                m1.put(k2, m2.get(k2));
            }
        }
    }

    @Override
    public Object visitLexification(LexiconDefinitionLanguageParser.LexificationContext ctx) {
        Map<String, Set<Set<Object>>> map = new HashMap<>();

        ParseTree atom = ctx.getChild(1);
        String lex = (String) atom.accept(this);

        Set<Set<Object>> set = new LinkedHashSet<>();
        int n = ctx.getChildCount();
        // Children 0 to 2 and the last two are skipped; each remaining child's set becomes one
        // element, and the LinkedHashSet keeps the first of equal sets, so {a,b} then {b,a} leaves
        // one entry.
        for (int i = 3; i < n - 2; i++) {
            ParseTree c = ctx.getChild(i);
            Set<Object> childResult = (Set<Object>) c.accept(this);
            set = (Set<Set<Object>>) aggregateResult(set, childResult);
        }
        map.put(lex, set);
        return map;
    }

    @Override
    public Object visitSet(LexiconDefinitionLanguageParser.SetContext ctx) {
        // defaultResult is null, so aggregateResult creates the set on the first element; a set
        // with no inner children yields null, which the lexification skips.
        Object result = defaultResult();
        int n = ctx.getChildCount();
        // Only children 1 to n-2 are visited, leaving out the first and last child.
        for (int i = 1; i < n - 1 && shouldVisitNextChild(ctx, result); i++) {
            ParseTree c = ctx.getChild(i);
            Object childResult = c.accept(this);
            result = aggregateResult(result, childResult);
        }
        return result;
    }

    @Override
    public Object visitAtom(LexiconDefinitionLanguageParser.AtomContext ctx) {
        Token t = (Token) ctx.getChild(0).getPayload();
        String val = null;
        // token types 3 and 4 are quoted names, 5 is an unquoted name
        switch (t.getType()) {
            case LexiconDefinitionLanguageParser.DQUOTED:
            case LexiconDefinitionLanguageParser.SQUOTED:
                // Quoted tokens lose their first and last characters, the quote marks; a token of
                // any other type leaves val null.
                val = t.getText().substring(1, t.getText().length() - 1);
                break;
            case LexiconDefinitionLanguageParser.NAME:
                val = t.getText();
                break;
        }
        return val;
    }

    @Override
    protected Object aggregateResult(Object aggregate, Object nextResult) {
        // Null child results, such as those of terminals, are dropped; the set is created lazily,
        // keeping insertion order and removing duplicates.
        if (null == nextResult) return aggregate;
        Set<Object> result = (Set<Object>) aggregate;
        if (null == aggregate) {
            result = new LinkedHashSet<>();
        }
        result.add(nextResult);
        return result;
    }

}
