package com.jalbenix.sfgtoolkit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * <p>This class represents a token in a well-formed grammar.  Tokens are
 * understood to be terminals and non-terminals of the given grammar.
 * The terminals and non-terminals are language(s) where we enforce
 * grammar constraints.</p>
 *
 */
public class Token {

    /**
     * <p>Index of the document the token was taken from.</p>
     */
    protected int document;

    /**
     * <p>Index positions associated appearing in the tokens
     * containing document.</p>
     */
    protected int[] idx;

    /**
     * <p>Raw token (interned when set)</p>
     */
    protected String token;

    /**
     * <p>List of user supplied strings used to represent specific
     * token associations to the feature represented in the token.
     * Examples of roles would be "action" or "locations".</p>
     */
    protected List<String> roles;

    /**
     * <p>List of features associated with the token (interned when set)</p>
     */
    protected List<String[]> features;

    /**
     * Underlying tokens which generated the
     * <code>token</code>
     */
    protected List<Token> children;

    /**
     * Sets of network information matched by this token.  Index 0 holds
     * features, 1 gates and 2 systems.
     */
    protected Set<String>[] matchedNetworkInfo = new Set[3];

    /**
     * This member represents tokens which were generated from a stratum
     */
    protected boolean isGenerated;

    /**
     * <p>Comparator used to order the set of tokens.</p>
     */
    public static class IdxComparator implements Comparator<Token> {

        /**
         * Orders by start position, then by end position.
         */
        @Override
        public int compare(Token o1, Token o2) {
            int result = Integer.compare(o1.idx[0], o2.idx[0]);
            if (0 == result) {
                result = Integer.compare(o1.idx[1], o2.idx[1]);
            }
            return result;
        }
    };

    /**
     * <p>Constructs a new, non-generated token with the passed values and an
     * empty list of roles and children.</p>
     *
     * @param token         The raw token text.
     * @param idx           The index position the token appears in the
     *                      containing document.
     * @param document      The index of the document containing the token.
     *
     * @throws IllegalArgumentException if any of the passed parameters do not
     *                                  fulfill their requirements as defined internally.
     */
    public Token(String token, int idx, int document) {
        // A single position becomes the span {idx, idx}.
        this(token, new int[]{idx, idx}, document, false);
    }

    /**
     * <p>Constructs a new token with the passed values and an empty
     * list of roles and children.</p>
     *
     * @param token         The raw token text.
     * @param idx           The index positions the token covers in the
     *                      containing document.  The first index position
     *                      indicates the left most covered index position.
     * @param document      The index of the document containing the token.
     * @param isGenerated   true indicates this token was generated from a
     *                      stratum
     *
     * @throws IllegalArgumentException if any of the passed parameters do not
     *                                  fulfill their requirements as defined internally.
     */
    public Token(String token, int[] idx, int document, boolean isGenerated) {

        if (null == token) {
            throw new IllegalArgumentException(
                "the token parameter cannot be null");
        }

        if (null == idx) {
            throw new IllegalArgumentException(
                "the idx parameter cannot be null");
        }

        this.token = token.intern();
        // The array is stored as passed, not copied, so a caller who changes it changes this
        // token's position.
        this.idx = idx;
        this.document = document;
        this.roles = new ArrayList<>();
        this.children = new ArrayList<>();
        this.isGenerated = isGenerated;

    }

    /**
     * True when the token has no roles, no non-empty feature list and no matched network
     * information; children are not considered.
     */
    boolean hasNoAnnotations() {

        return roles.isEmpty()
            && (null == features || features.isEmpty())
            && null == this.matchedNetworkInfo[0]
            && null == this.matchedNetworkInfo[1]
            && null == this.matchedNetworkInfo[2];
    }

    /**
     * Drops roles, features and matched network information but keeps the text, position and
     * children.
     */
    void clearAnnotations() {
        roles.clear();
        if (null != features) {
            features = null;
        }

        this.matchedNetworkInfo[0] = null;
        this.matchedNetworkInfo[1] = null;
        this.matchedNetworkInfo[2] = null;
    }

    /**
     * <p>Creates a copy of this instance.  State and state arrays
     * are shallow copied.</p>
     *
     * @return exact copy of this token.
     */
    public Token copy() {

        // The copy shares this token's idx array and its child Token objects. Roles, features and
        // network sets get their own containers, so annotating the copy leaves the original
        // unchanged.
        Token tok = new Token(token, idx, document, isGenerated);

        tok.children.addAll(children);
        tok.roles = new ArrayList<>(roles);
        if (null != features) {
            tok.features = new ArrayList<>(features);
        }

        for (int i = 0; i < 3; i++) {
            tok.matchedNetworkInfo[i]
                = (null == this.matchedNetworkInfo[i]) ? null : new HashSet<>(this.matchedNetworkInfo[i]);
        }

        return tok;
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }

    public boolean isGenerated() {
        return isGenerated;
    }

    /**
     * Collects leaves left to right in child order; a leaf token returns only itself.
     */
    public List<Token> getLeaves() {

        List<Token> leaves = new ArrayList<>();

        getLeaves(this, leaves);

        return leaves;
    }

    private void getLeaves(Token t, List<Token> tokens) {

        if (t.isLeaf()) {
            tokens.add(t);
        } else {
            for (Token tok : t.getChildren()) {
                getLeaves(tok, tokens);
            }
        }
    }

    /**
     * Recursively sums up numbers of "matching" tokens (terminals excluded)
     *
     * @return count of all non-leaf matched tokens.
     */
    public int getNonLeafMatchCount() {

        int count = 0;

        // matched features number
        if (hasFeature() && !isLeaf()) {
            count++;
        }

        // children matched features number
        for (Token tok : children) {
            count += tok.getNonLeafMatchCount();
        }

        return count;
    }

    /**
     * Recursively sums up numbers of matched children in terminal tokens
     *
     * @return count of all matched child tokens
     */
    public int getLeafMatchCount() {

        int count = 0;

        if (isLeaf() && null != features && !features.isEmpty()) {
            count++;
        } else {
            for (Token tok : children) {
                count += tok.getLeafMatchCount0();
            }
        }

        return count;
    }

    int getLeafMatchCount0() {

        if (null != features && !features.isEmpty()) {

            int count = 0;

            if (isLeaf()) {
                count++;
            } else {
                for (Token tok : children) {
                    count += tok.getLeafMatchCount0();
                }
            }

            return count;

        } else {
            return 0;
        }
    }

    /**
     * <p>Gets the raw token text.</p>
     *
     * @return The raw token text.
     */
    public String getToken() {
        return token;
    }

    /**
     * <p>Gets the index position the token appears in the containing
     * document.</p>
     *
     * @return The index position the token appears in the containing
     *         document.
     */
    public int[] getIdx() {
        return idx;
    }

    /**
     * <p>Index of the containing document.</p>
     *
     * @return The index of the containing document.
     */
    public int getDocument() {
        return document;
    }

    /**
     * <p>True if the role representation list is not empty.</p>
     *
     * @return True if the role representation list is not empty.
     */
    public boolean hasRole() {
        return !roles.isEmpty();
    }

    /**
     * <p>Sets the roles of this token to the passed list.  Roles are
     * interned internally.</p>
     *
     * @param roles list of roles to set.
     */
    public void setRoles(List<String> roles) {
        this.roles = roles.stream().
            distinct().
            map(s -> s.intern()).
            collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * <p>Adds the passed role to the list of role representations of this token
     * instance.  If this token already contains the role, the role is not added.
     * The role is interned internally.</p>
     *
     * @param role role to be added to this token.
     */
    @SuppressWarnings("unchecked")
    public void addRole(String role) {
        // Equal strings count as duplicates whether or not they are interned.
        if (!roles.contains(role)) {
            roles.add(role.intern());
        }
    }

    /**
     * Always keeps three slots filled with interned copies of ni's sets. Slots past ni's length
     * stay null, and more than three entries or a null entry throw.
     */
    @SuppressWarnings("unchecked")
    public void setMatchedNetworkInfo(Set<String>[] ni) {
        Set<String>[] mni = new HashSet[3];
        for (int i = 0; i < ni.length; i++) {
            mni[i] = ni[i].stream().map(s -> s.intern()).collect(Collectors.toSet());
        }
        this.matchedNetworkInfo = mni;
    }

    /**
     * <p>List of role representations associated with this token.</p>
     *
     * @return List of role representations associated with this token.
     */
    public List<String> getRoles() {
        return roles;
    }

    /**
     * <p>True if the feature list has been set.</p>
     *
     * @return True if the feature list has been set.
     */
    public boolean hasFeature() {
        return null != features;
    }

    /**
     * <p>Adds the passed feature array unless an equal one is already
     * present; its strings are interned, see
     * <code>String.intern</code>.</p>
     *
     * @param features feature array to add
     */
    public void addFeatures(String[] features) {

        // Arrays are compared by content, so an equal array already present is not added again.
        // The list stays null until the first call.
        String[] interned = new String[features.length];
        for (int i = 0; i < features.length; i++) {
            interned[i] = features[i].intern();
        }

        if (null == this.features) {
            this.features = new ArrayList<>();
            this.features.add(interned);
        } else {

            boolean match = false;
            for (String[] feature : this.features) {
                if (Arrays.equals(feature, interned)) {
                    match = true;
                }
            }

            if (!match) {
                this.features.add(interned);
            }
        }
    }

    /**
     * <p>Reference to the internal list of features associated with this token.</p>
     *
     * @return Reference to the internal list of features associated with this token.
     */
    public List<String[]> getFeatures() {
        return features;
    }

    /**
     * <p>Sets the list of children for this instance and sorts it using
     * <code>Collections.sort</code> with IndexComparator.</p>
     *
     * @param children tokens to set as children of this instance.
     *
     * @see Collections
     * @see IndexComparator
     */
    public void setChildren(List<Token> children) {
        // The passed elements are copied into this token's own list, so later changes to the
        // caller's list do not reach the children.
        this.children.clear();
        this.children.addAll(children);
        Collections.sort(this.children, IndexComparator.Instance);
    }

    /**
     * <p>Adds the passed token to the list of children of this instance and
     * sorts the list using <code>Collections.sort</code> with
     * IndexComparator.</p>
     *
     * @param child token to add as a child of this instance.
     *
     * @see Collections
     * @see IndexComparator
     */
    public void addChild(Token child) {
        children.add(child);
        Collections.sort(children, IndexComparator.Instance);
    }

    /**
     * Children nodes from the parse tree lying underneath this token
     *
     * @return list of child nodes of this token
     */
    public List<Token> getChildren() {
        return children;
    }

    /**
     * @return Set of raw network features associated with this token.
     */
    public Set<String> getNetworkFeatures() {
        if (null == this.matchedNetworkInfo[0]) {
            return Collections.emptySet();
        }
        return this.matchedNetworkInfo[0];
    }

    /**
     * @return Set of raw network gates associated with this token.
     */
    public Set<String> getNetworkGates() {
        if (null == this.matchedNetworkInfo[1]) {
            return Collections.emptySet();
        }
        return this.matchedNetworkInfo[1];
    }

    /**
     * @return Set of raw network systems associated with this token.
     */
    public Set<String> getNetworkSystems() {
        if (null == this.matchedNetworkInfo[2]) {
            return Collections.emptySet();
        }
        return this.matchedNetworkInfo[2];
    }

    /**
     * Uses the same fields as equals: roles as a set, features on an ordered copy, children
     * recursively. Role and feature-array order do not change the hash, and null and empty feature
     * lists hash alike. The hash changes when the token is annotated, so a token must not be
     * changed while it is a key in a hashed collection.
     */
    @Override
    public int hashCode() {

        final List<String[]> fs = features != null && !features.isEmpty() ? new ArrayList<>(features) : null;
        if (null != fs) {
            Util.orderStringArrays(fs);
        }
        return Arrays.hashCode(new Object[]{
            children,
            document,
            ((fs == null)
            ? null
            : fs.stream().
                reduce(0,
                    (i, sa) -> 31 * i + Arrays.hashCode(sa),
                    (i, j) -> 31 * i + j)),
            Arrays.hashCode(idx),
            new HashSet<>(roles),
            token,
            this.matchedNetworkInfo[0],
            this.matchedNetworkInfo[1],
            this.matchedNetworkInfo[2],
            this.isGenerated
        });
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Token) {

            Token t = (Token) obj;

            // Children are compared with their own equals, so the whole subtree is compared; roles
            // compare as sets, ignoring order and repeats.
            final boolean almost
                = Objects.equals(children, t.children)
                && Objects.equals(document, t.document)
                && Arrays.equals(idx, t.idx)
                && Objects.equals(new HashSet<>(roles), new HashSet<>(t.roles))
                && Objects.equals(token, t.token)
                && Objects.equals(matchedNetworkInfo[0], t.matchedNetworkInfo[0])
                && Objects.equals(matchedNetworkInfo[1], t.matchedNetworkInfo[1])
                && Objects.equals(matchedNetworkInfo[2], t.matchedNetworkInfo[2])
                && this.isGenerated == t.isGenerated;

            if (almost) {

                final List<String[]> fs = (features != null && !features.isEmpty() ? new ArrayList<>(features) : null);
                final List<String[]> tfs = (t.features != null && !t.features.isEmpty() ? new ArrayList<>(t.features) : null);

                // Null and empty feature lists count as equal.
                if (null == fs && null == tfs) {
                    return true;
                } else if (null == fs || null == tfs) {
                    return false;
                } else {

                    Util.orderStringArrays(fs);
                    Util.orderStringArrays(tfs);

                    // Feature lists of different sizes fall through to false.
                    if (fs.size() == tfs.size()) {

                        for (int i = 0; i < fs.size(); i++) {

                            String[] fsa = fs.get(i);
                            String[] tfsa = tfs.get(i);

                            if (!Arrays.equals(fsa, tfsa)) {
                                return false;
                            }
                        }

                        return true;
                    }
                }
            }
        }

        return false;
    }

    public String printTreeStructure() {
        return '[' + recursivePrint() + ']';
    }

    /**
     * For example, token "a b" at {0, 1}, with feature arrays whose first entries are f and g and
     * with role x_y, prints "a-b:-0,1-(f,g)(x-y)". Only the first string of each feature array is
     * shown. Underscores and spaces become hyphens in this token's part only, before the children
     * are appended.
     */
    private String recursivePrint() {
        String str = "";
        str += (this.token + ":-"
            + this.idx[0]
            + "," + this.idx[1] + "-"
            + (null != getFeatures()
            ? "(" + getFeatures().stream().
                map(sa -> sa[0]).
                collect(Collectors.joining(",")) + ")"
            : "")
            + (!getRoles().isEmpty()
            ? "(" + getRoles().stream().collect(Collectors.joining(",")) + ")"
            : ""
            )).replace("_", "-").replaceAll(" ", "-");

        for (Token t : children) {
            str += '[' + t.recursivePrint() + ']';
        }

        return str;
    }

    @Override
    public String toString() {
        return printTreeStructure();
    }
}
