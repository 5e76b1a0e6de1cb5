/*
 * Converts an authored grammar into the shape SFGGrammar reads (called from
 * SFGEngine.getConvertedJSONString through Rhino).
 *
 * Beside every lexification, preselection and prerejection entry whose role is plain (no "/"),
 * a twin whose role is "<Role>/NAMESPACE/<name of the holding feature, gate or root>" is added
 * to the same list. Missing defaults are filled: "rules" on every node, "systems" and
 * "probability" on features, "gates" on strata, and "roles" from the roles the rules name.
 */
function fun1(json) {
    var grammar = JSON.parse(String(json));
    var strata = grammar.system_networks || {};

    for (var key in strata) {
        var stratum = strata[key];
        var roles = {};

        stratum.gates = stratum.gates || [];
        convertFeature(stratum.network_root, roles, true);
        for (var i = 0; i < stratum.gates.length; i++) {
            convertNode(stratum.gates[i], roles);
        }
        if (!stratum.roles) {
            stratum.roles = Object.keys(roles);
        }
    }

    return JSON.stringify(grammar);
}

function convertFeature(feature, roles, isRoot) {
    convertNode(feature, roles);
    feature.systems = feature.systems || [];
    if (!isRoot && feature.probability === undefined) {
        feature.probability = 0.5;
    }
    for (var i = 0; i < feature.systems.length; i++) {
        var features = feature.systems[i].features || [];
        for (var j = 0; j < features.length; j++) {
            convertFeature(features[j], roles, false);
        }
    }
}

/*
 * Adds the twins to a feature, gate or root and collects the plain roles its rules name.
 */
function convertNode(node, roles) {
    var rules = node.rules = node.rules || {};
    var suffix = "/NAMESPACE/" + node.name;

    if (rules.lexification) {
        rules.lexification = withTwins(rules.lexification, function (lex) { return lex[0]; },
            function (lex, role) { return [role].concat(lex.slice(1)); });
    }
    ["preselection", "prerejection"].forEach(function (kind) {
        if (rules[kind]) {
            rules[kind] = withTwins(rules[kind], function (sel) { return sel.role; },
                function (sel, role) {
                    var copy = {};
                    for (var k in sel) {
                        copy[k] = sel[k];
                    }
                    copy.role = role;
                    return copy;
                });
        }
    });

    (rules.insertion || []).forEach(addRole);
    ["adjacency", "partition", "conflation", "lexification", "unification"].forEach(function (kind) {
        (rules[kind] || []).forEach(function (pair) {
            pair.slice(0, "lexification" == kind || "unification" == kind ? 1 : 2).forEach(addRole);
        });
    });
    for (var exp in rules.expansion || {}) {
        addRole(exp);
        rules.expansion[exp].forEach(addRole);
    }
    (rules.preselection || []).concat(rules.prerejection || []).forEach(function (sel) {
        addRole(sel.role);
    });

    function addRole(role) {
        if (-1 == role.indexOf("/")) {
            roles[role] = true;
        }
    }

    // Each plain entry is followed by its twin, unless the list already holds that twin.
    function withTwins(list, roleOf, copyWith) {
        var present = {};
        list.forEach(function (entry) { present[JSON.stringify(entry)] = true; });

        var result = [];
        list.forEach(function (entry) {
            result.push(entry);
            if (-1 == roleOf(entry).indexOf("/")) {
                var twin = copyWith(entry, roleOf(entry) + suffix);
                if (!present[JSON.stringify(twin)]) {
                    result.push(twin);
                }
            }
        });
        return result;
    }
}
