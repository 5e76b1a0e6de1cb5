/*
 * Builds an in-memory HSQLDB lexicon once, on first use, and answers lookups against it through
 * static methods. Loading runs the schema script from the classpath. It then parses each
 * configured lexification file with the ANTLR grammar into a network → semification → lexification
 * → feature-set map and writes that map into joined tables, reusing an existing feature group when
 * one holds the same features. Each query method binds parameters on one shared prepared
 * statement, folds the one-row-per-feature results into LexKey entries and returns one
 * Lexification per key. getFirstLexPart and getNextLexPart read the MultiLex table, which stores
 * each word of a multi-word lexification with its index and the word count.
 */
package com.jalbenix.sfgtoolkit.lex;

import com.jalbenix.sfgtoolkit.Util;
import com.jalbenix.sfgtoolkit.lex.language.LexiconBuilder;
import com.jalbenix.sfgtoolkit.lex.language.LexiconDefinitionLanguageLexer;
import com.jalbenix.sfgtoolkit.lex.language.LexiconDefinitionLanguageParser;
import com.jalbenix.sfgtoolkit.lex.language.LogErrorListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.aeonbits.owner.ConfigFactory;
import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Lexicon {

	/**
	 * The ".sql" suffix gives query logging its own logger name, so it can be switched on apart
	 * from the rest of this class's logging.
	 */
	private static final Logger LogSQL = LoggerFactory.getLogger(Lexicon.class.getName() + ".sql");

	/**
	 * Not instantiable; everything is reached through static methods.
	 */
	private Lexicon() {
	}

	/**
	 * Holder class: the JVM runs its static initializer only when one of its fields is first read,
	 * which happens through the getters below, so the database is built lazily and once. An
	 * exception here is rethrown as RuntimeException, which the JVM reports as
	 * ExceptionInInitializerError. Later reads of the holder then fail with NoClassDefFoundError.
	 */
	private static class SingletonHelper {
		/**
		 * Must stay above the static block: static fields are initialized in text order, and
		 * loading logs through this logger, so placed below the block it would still be null
		 * during loading.
		 */
		private static final Logger Log = LoggerFactory.getLogger(SingletonHelper.class);

		/**
		 * Each statement below is prepared once on INSTANCE and shared by every caller, which
		 * rebinds all parameters before each execute.
		 */
		static private final PreparedStatement GetByLex;
		static private final PreparedStatement GetByNetworkLex;
		static private final PreparedStatement GetByNetworkFeatures;
		static private final PreparedStatement GetBySem;
		static private final PreparedStatement GetByNetwork;
		static private final PreparedStatement GetFeaturesByGroup;
		static private final PreparedStatement GetByFirstLexPart;
		static private final PreparedStatement GetLexPartByAll;
		static private final Connection INSTANCE;
		static {
			try {
				// Must come before every prepareStatement call, because the tables those
				// statements name are created by the DDL run inside this call.
				INSTANCE = createAndInitializeConnection();
				// Walks Lexification → LexNetworkJoin → NetworkGrouping → NetworkSemJoin and
				// FeatureGroup → FeatureGrouping, yielding one row per feature of each group;
				// unlike GetBySem, the lex is compared without upper().
				GetByLex = INSTANCE.prepareStatement(
						"select \n"
								+ "  lex.lex,\n"
								+ "  nsj.network,\n"
								+ "  nsj.semification,\n"
								+ "  fg.id,\n"
								+ "  fging.feature\n"
								+ "from \n"
								+ "  Lexification lex, \n"
								+ "  LexNetworkJoin lnj,\n"
								+ "  NetworkGrouping ng,\n"
								+ "  NetworkSemJoin nsj,\n"
								+ "  FeatureGroup fg,\n"
								+ "  FeatureGrouping fging\n"
								+ "where\n"
								+ "  lex.lex = ?\n"
								+ "  and lex.lex = lnj.lex\n"
								+ "  and lnj.network_grouping_id = ng.id\n"
								+ "  and ng.network_sem_join_id = nsj.id\n"
								+ "  and ng.group_id = fg.id\n"
								+ "  and fg.id = fging.group_id\n"
								+ "order by lex.lex,nsj.network,nsj.semification");

				// Finds multi-word lexifications whose first word, at index 0, equals the bound
				// word.
				GetByFirstLexPart = INSTANCE.prepareStatement(
						"select \n"
								+ "  ml.lex_part,\n"
								+ "  ml.lex_part_idx,\n"
								+ "  ml.lex_len,\n"
								+ "  ml.lex\n"
								+ "from\n"
								+ "  MultiLex ml\n"
								+ "where\n"
								+ "  lex_part = ?\n"
								+ "  and lex_part_idx = 0");

				// Returns lex only when the given word sits at the given index of that lex with
				// that word count, so an empty result means the word does not continue the lex.
				GetLexPartByAll = INSTANCE.prepareStatement(
						"select \n"
								+ "  ml.lex\n"
								+ "from\n"
								+ "  MultiLex ml\n"
								+ "where\n"
								+ "  lex_part = ?\n"
								+ "  and lex_part_idx = ?\n"
								+ "  and lex = ?\n"
								+ "  and lex_len = ?");

				// Same join as GetByLex, narrowed to one network; parameter 1 is the lex and
				// parameter 2 the network.
				GetByNetworkLex = INSTANCE.prepareStatement(
						"select \n"
								+ "  lex.lex,\n"
								+ "  nsj.network,\n"
								+ "  nsj.semification,\n"
								+ "  fg.id,\n"
								+ "  fging.feature\n"
								+ "from \n"
								+ "  Lexification lex, \n"
								+ "  LexNetworkJoin lnj,\n"
								+ "  NetworkGrouping ng,\n"
								+ "  NetworkSemJoin nsj,\n"
								+ "  FeatureGroup fg,\n"
								+ "  FeatureGrouping fging\n"
								+ "where\n"
								+ "  lex.lex = ?\n"
								+ "  and nsj.network = ?\n"
								+ "  and lex.lex = lnj.lex\n"
								+ "  and lnj.network_grouping_id = ng.id\n"
								+ "  and ng.network_sem_join_id = nsj.id\n"
								+ "  and ng.group_id = fg.id\n"
								+ "  and fg.id = fging.group_id\n"
								+ "order by lex.lex,nsj.network,nsj.semification");

				// For each group, subquery s builds the sorted array of its features that appear
				// in parameter 1. Requiring s.fa to equal parameter 3 keeps groups holding every
				// requested feature. The join to fging then returns all of that group's features,
				// not only the requested ones, and both arrays must be sorted alike for the
				// comparison to hold.
				GetByNetworkFeatures = INSTANCE.prepareStatement(
						"select \n"
								+ "  lex.lex,\n"
								+ "  nsj.network,\n"
								+ "  nsj.semification,\n"
								+ "  fg.id,\n"
								+ "  fging.feature\n"
								+ "from \n"
								+ "  Lexification lex, \n"
								+ "  LexNetworkJoin lnj,\n"
								+ "  NetworkGrouping ng,\n"
								+ "  NetworkSemJoin nsj,\n"
								+ "  FeatureGroup fg,\n"
								+ "  FeatureGrouping fging,\n"
								+ "  (select group_id, array_agg(feature order by feature) as fa  from FeatureGrouping where feature in (UNNEST (?) ) group by group_id) s\n"

								+ "where\n"
								+ "  nsj.network = ?\n"
								+ "  and lex.lex = lnj.lex\n"
								+ "  and lnj.network_grouping_id = ng.id\n"
								+ "  and ng.network_sem_join_id = nsj.id\n"
								+ "  and ng.group_id = fg.id\n"
								+ "  and fg.id = fging.group_id\n"
								+ "  and ng.group_id = s.group_id\n"
								+ "  and s.fa = ?\n"
								+ "order by lex.lex,nsj.network,nsj.semification");

				// All features of one feature group, in no set order.
				GetFeaturesByGroup = INSTANCE.prepareStatement(
						"select \n"
								+ "  feature\n"
								+ "from \n"
								+ "  FeatureGrouping\n"
								+ "where\n"
								+ "  group_id = ?");
				// Matches the semification ignoring case, through upper() on both sides, across
				// all networks; lex is taken from LexNetworkJoin without joining Lexification.
				GetBySem = INSTANCE.prepareStatement(
						"select\n"
								+ "  lnj.lex,\n"
								+ "  nsj.network,\n"
								+ "  nsj.semification,\n"
								+ "  ng.group_id,\n"
								+ "  fg.feature\n"
								+ "from\n"
								+ "  NetworkSemJoin nsj,\n"
								+ "  NetworkGrouping ng,\n"
								+ "  LexNetworkJoin lnj,\n"
								+ "  FeatureGrouping fg\n"
								+ "where\n"
								+ "  upper( nsj.semification ) = upper( ? )\n"
								+ "  and ng.network_sem_join_id = nsj.id\n"
								+ "  and lnj.network_grouping_id = ng.id\n"
								+ "  and fg.group_id = ng.group_id\n"
								+ "order by lnj.lex,nsj.network,nsj.semification");

				// As GetBySem plus an exact network match; parameter 1 is the semification and
				// parameter 2 the network.
				GetByNetwork = INSTANCE.prepareStatement(
						"select\n"
								+ "  lnj.lex,\n"
								+ "  nsj.network,\n"
								+ "  nsj.semification,\n"
								+ "  ng.group_id,\n"
								+ "  fg.feature\n"
								+ "from\n"
								+ "  NetworkSemJoin nsj,\n"
								+ "  NetworkGrouping ng,\n"
								+ "  LexNetworkJoin lnj,\n"
								+ "  FeatureGrouping fg\n"
								+ "where\n"
								+ "  upper( nsj.semification ) = upper( ? )\n"
								+ "  and nsj.network = ?\n"
								+ "  and ng.network_sem_join_id = nsj.id\n"
								+ "  and lnj.network_grouping_id = ng.id\n"
								+ "  and fg.group_id = ng.group_id\n"
								+ "order by lnj.lex,nsj.network,nsj.semification");

			} catch (SQLException | IOException e) {
				// Wraps the checked exceptions so the static initializer can throw them.
				throw new RuntimeException(e);
			}
		}

		/**
		 * Both query texts are compile-time constants, so they are already set when the static
		 * block above calls createAndInitializeConnection, although they are declared after it.
		 * One copy of this query per feature is chained with intersect, leaving only groups that
		 * contain every feature of the set.
		 */
		private final static String FeatureSetEquivQuery =
				"select\n"
						+ "  fg.group_id\n"
						+ "from \n"
						+ "  FeatureGrouping fg\n"
						+ "where \n"
						+ "  fg.feature = ?\n";

		/**
		 * initializeDatabase rewrites the placeholders for each set: "in (?)" gets one ? per
		 * feature and + becomes the set size. The query keeps groups that have at least one listed
		 * feature and whose total feature count equals that size, so intersected with the
		 * per-feature queries it matches groups with exactly the set's features.
		 */
		private final static String FeatureSetSizeQuery =
				"select\n"
						+ "  fg.group_id\n"
						+ "from \n"
						+ "  FeatureGrouping fg\n"
						+ "where \n"
						+ "  fg.feature in (?)\n"
						+ "  and + = (select count(*) from FeatureGrouping ifg where ifg.group_id = fg.group_id)";

		/**
		 * load the DDL from the resources and create all the needed tables
		 * 
		 * @return the initialized connection
		 */
		static final Connection createAndInitializeConnection() throws SQLException, IOException {
			// Named in-memory HSQLDB database; every table it uses is created by the DDL script
			// below.
			Connection connection = DriverManager.getConnection("jdbc:hsqldb:mem:Lexicon", "SA", "");
			try (BufferedReader rdr = new BufferedReader(
					new InputStreamReader(SingletonHelper.class.getResourceAsStream("/lexicon/lexicon.ddl"),
							StandardCharsets.UTF_8))) {
				try (Statement ddlstmt = connection.createStatement();
						Statement mutex = connection.createStatement()) {
					// The whole script goes to the driver in one execute call.
					final String ddl = rdr.lines().collect(Collectors.joining("\n"));
					ddlstmt.execute(ddl);
					// The insert-if-absent statements below select from mutex filtered to i = 1,
					// so each of them starts from exactly one candidate row.
					mutex.execute("insert into mutex (i) values (0), (1)");

					// The file list comes from LexiconConfig through the Owner ConfigFactory; with
					// an empty list no data is loaded and only the empty schema exists.
					LexiconConfig cfg = ConfigFactory.create(LexiconConfig.class);
					List<String> lexfiles = cfg.lexificationFiles();
					Log.info("Loading lexification files {}", lexfiles.toString());
					if (!lexfiles.isEmpty()) {
						// The Lexification, Network, Semantics, Feature and MultiLex statements
						// insert only when the value is absent. The single mutex row is
						// left-joined to the target table on the value, and the is-null test drops
						// it when a matching row exists, so a repeated value inserts zero rows.
						// That is why each value is bound twice, once to select and once to match.
						// The FeatureGroup, NetworkSemJoin and NetworkGrouping inserts return
						// generated ids that later rows point to.
						try (PreparedStatement lexpart = connection
								.prepareStatement("insert into MultiLex (lex_part, lex_part_idx, lex_len, lex)"
										+ " select ?, ?, ?, ? from mutex"
										+ " left outer join MultiLex"
										+ "   on lex_part = ? and lex_part_idx = ? and lex_len = ? and lex = ?"
										+ " where mutex.i = 1 and lex_part is null");
								PreparedStatement lex = connection.prepareStatement("insert into Lexification (lex)"
										+ " select ? from mutex left outer join Lexification on lex = ?"
										+ " where mutex.i = 1 and lex is null");
								PreparedStatement net = connection.prepareStatement("insert into Network (network)"
										+ " select ? from mutex left outer join Network on network = ?"
										+ " where mutex.i = 1 and network is null");
								PreparedStatement sem = connection.prepareStatement("insert into Semantics (semification)"
										+ " select ? from mutex left outer join Semantics on semification = ?"
										+ " where mutex.i = 1 and semification is null");
								PreparedStatement fea = connection
										.prepareStatement("insert into Feature (feature)"
												+ " select ? from mutex left outer join Feature on Feature.feature = ?"
												+ " where mutex.i = 1 and Feature.feature is null");
								PreparedStatement fg = connection.prepareStatement("insert into FeatureGroup DEFAULT VALUES",
										Statement.RETURN_GENERATED_KEYS);
								PreparedStatement fging = connection.prepareStatement(
										"insert into FeatureGrouping (feature, group_id) values (?, ?)");
								PreparedStatement nsj = connection.prepareStatement(
										"insert into NetworkSemJoin (network, semification) values (?, ?)",
										Statement.RETURN_GENERATED_KEYS);
								PreparedStatement ng = connection.prepareStatement(
										"insert into NetworkGrouping (network_sem_join_id, group_id) values (?, ?)",
										Statement.RETURN_GENERATED_KEYS);
								PreparedStatement lnj = connection
										.prepareStatement(
												"insert into LexNetworkJoin (lex, network_grouping_id) values (?, ?)");) {
							// LinkedHashSet drops repeated entries and keeps the configured order,
							// so a file listed twice is loaded once.
							for (String lexfile : new LinkedHashSet<String>(lexfiles)) {
								String data = null;
								final Path lexpath = Paths.get(lexfile);
								if (lexpath.toFile().isDirectory()) {
									Log.warn("A directory (" + lexpath.toString() + ") cannot be a lexification file");
									continue;
								}
								// A filesystem path takes precedence over a classpath resource of
								// the same name.
								if (lexpath.toFile().exists()) {
									// Both this branch and the classpath branch read UTF-8.
									data = new String(Files.readAllBytes(lexpath), StandardCharsets.UTF_8);
								} else {
									final InputStream lexStream = SingletonHelper.class
											.getResourceAsStream((lexfile.startsWith("/") ? "" : "/") + lexfile);
									if (null != lexStream) {
										try (final BufferedReader lexRdr = new BufferedReader(
												new InputStreamReader(lexStream,
														StandardCharsets.UTF_8))) {
											data = lexRdr.lines().collect(Collectors.joining("\n"));
										}
									}
								}
								// data stays null only when neither source exists; such a file is
								// skipped with a warning, not treated as an error.
								if (null == data) {
									Log.warn("Missing data file {}; not on classpath or on path", lexfile);
									continue;
								}
								// The same prepared statements serve every file, so the
								// insert-if-absent checks and feature-group reuse also see rows
								// written from earlier files.
								initializeDatabase(data, connection, lexpart, lex, net, sem, fea, fg, fging, nsj, ng, lnj);
							}
						}
					}
				}
			}
			return connection;
		}

		/**
		 * execute the database initialization for the data of a single lexification file
		 */
		static void initializeDatabase(String data, Connection connection,
				PreparedStatement lexpart,
				PreparedStatement lex,
				PreparedStatement net,
				PreparedStatement sem,
				PreparedStatement fea,
				PreparedStatement fg,
				PreparedStatement fging,
				PreparedStatement nsj,
				PreparedStatement ng,
				PreparedStatement lnj) throws SQLException {
			// Runs the text through the lexer, then a token stream, then the parser.
			final CharStream charStream = CharStreams.fromString(data);
			final LexiconDefinitionLanguageLexer lexer = new LexiconDefinitionLanguageLexer(charStream);
			final CommonTokenStream tokens = new CommonTokenStream(lexer);
			final LexiconDefinitionLanguageParser parser = new LexiconDefinitionLanguageParser(tokens);

			// Adds LogErrorListener alongside ANTLR's default console listener, which is not
			// removed, so syntax errors are reported both ways.
			parser.addErrorListener(new LogErrorListener(Log));
			final LexiconDefinitionLanguageParser.NetworksContext networkParseTree = parser.networks();
			final LexiconBuilder builder = new LexiconBuilder();
			// LexiconBuilder returns an untyped value, cast raw to network → semification →
			// lexification → set of feature sets; each inner set becomes one feature group.
			final Map<String, Map<String, Map<String, Set<Set<Object>>>>> networks = (Map) builder
					.visit(networkParseTree);
			for (final Map.Entry<String, Map<String, Map<String, Set<Set<Object>>>>> entry : networks
					.entrySet()) {
				final String network = entry.getKey();
				final Map<String, Map<String, Set<Set<Object>>>> semifications = entry.getValue();
				// The network is inserted only if new.
				net.setString(1, network);
				net.setString(2, network);
				Log.debug("{}", net);
				net.execute();

				for (final Map.Entry<String, Map<String, Set<Set<Object>>>> semEntry : semifications
						.entrySet()) {
					final String semification = semEntry.getKey();
					final Map<String, Set<Set<Object>>> lexifications = semEntry.getValue();
					sem.setString(1, semification);
					sem.setString(2, semification);
					Log.debug("{}", sem);
					sem.execute();

					// NetworkSemJoin has no existence check: each network/semification pair in
					// each file gets a fresh row and id.
					nsj.setString(1, network);
					nsj.setString(2, semification);
					Log.debug("{}", nsj);
					nsj.execute();
					try (final ResultSet nsjrs = nsj.getGeneratedKeys()) {
						// One generated key per insert; this id is linked to every feature-group
						// row made for the pair.
						nsjrs.next();
						final int nsjid = nsjrs.getInt(1);
						for (final Map.Entry<String, Set<Set<Object>>> lexEntry : lexifications.entrySet()) {
							final String lexification = lexEntry.getKey();
							final Set<Set<Object>> featureSets = lexEntry.getValue();

							lex.setString(1, lexification);
							lex.setString(2, lexification);
							Log.debug("{}", lex);
							lex.execute();

							// Only lexifications with a space after trimming are split. For "New
							// York  City" the split on " +" yields New, York and City at indexes
							// 0, 1 and 2 with length 3. The lex column keeps the untrimmed
							// original string.
							if (lexification.trim().contains(" ")) {
								final String[] lexparts = lexification.trim().split(" +");
								for (int i = 0; i < lexparts.length; i++) {
									lexpart.setString(1, lexparts[i]);
									lexpart.setInt(2, i);
									lexpart.setInt(3, lexparts.length);
									lexpart.setString(4, lexification);
									lexpart.setString(5, lexparts[i]);
									lexpart.setInt(6, i);
									lexpart.setInt(7, lexparts.length);
									lexpart.setString(8, lexification);
									Log.debug("{}", lexpart);
									lexpart.execute();
								}
							}

							for (final Set<Object> set : featureSets) {
								// look for an existing feature group containing exactly the features of this set
								String getFeatureGroupQuery = "";
								String intersect = "intersect\n";
								for (final Object object : set) {
									getFeatureGroupQuery = getFeatureGroupQuery
											+ FeatureSetEquivQuery
											+ intersect;
								}

								// For the set {a, b} the text becomes Equiv intersect Equiv
								// intersect Size, with in (?,?) and 2 = (select count(*) ...),
								// giving four parameters.
								getFeatureGroupQuery = getFeatureGroupQuery + FeatureSetSizeQuery;
								String inBlock = set.stream().map(f -> "?")
										.collect(Collectors.joining(","));
								int size = set.size();

								getFeatureGroupQuery = getFeatureGroupQuery.replace("in (?)", "in (" + inBlock + ")");
								// The + is escaped because replaceAll takes a regex; every + in
								// the text is replaced, and only the size query contains one.
								getFeatureGroupQuery = getFeatureGroupQuery.replaceAll("\\+", Integer.toString(size));

								int featureGroupId = -1;

								Log.debug("executing {}", getFeatureGroupQuery);
								final PreparedStatement featureGroupQuery = connection
										.prepareStatement(getFeatureGroupQuery);
								// Binding follows the text: first the n per-feature marks, then
								// the n marks in the in-list. Both loops walk the same unmodified
								// set, so they visit its elements in the same order.
								int paramIdx = 1;
								for (final Object object : set)
									featureGroupQuery.setString(paramIdx++, String.valueOf(object));
								for (final Object object : set)
									featureGroupQuery.setString(paramIdx++, String.valueOf(object));
								// The statement is built anew for each set and is closed together
								// with its result set through the Java 9 resource form.
								try (featureGroupQuery; final ResultSet rs = featureGroupQuery.executeQuery()) {
									// An existing group with the same features is reused, so
									// identical feature sets across lexifications share one group
									// id.
									if (rs.next())
										featureGroupId = rs.getInt(1);
									else {
										Log.debug("{}", fg);
										fg.execute();
										try (final ResultSet fgsrs = fg.getGeneratedKeys()) {
											fgsrs.next();
											featureGroupId = fgsrs.getInt(1);

											for (final Object object : set) {
												final String feature = (String) object;
												fea.setString(1, feature);
												fea.setString(2, feature);
												Log.debug("{}", fea);
												// The feature row is inserted only if new, while the
												// FeatureGrouping row is always new because the
												// group was just created.
												fea.execute();

												fging.setString(1, feature);
												fging.setInt(2, featureGroupId);
												Log.debug("{}", fging);
												fging.execute();
											}
										}
									}

									// Each feature set of each lexification gets its own
									// NetworkGrouping row, even when the group is shared;
									// LexNetworkJoin then ties the lexification to that row.
									ng.setInt(1, nsjid);
									ng.setInt(2, featureGroupId);
									Log.debug("{}", ng);
									ng.execute();
									try (final ResultSet ngrs = ng.getGeneratedKeys()) {
										ngrs.next();
										final int networkGroupingId = ngrs.getInt(1);
										lnj.setString(1, lexification);
										lnj.setInt(2, networkGroupingId);
										Log.debug("{}", lnj);
										lnj.execute();
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Reading any holder field, here or in the getters below, triggers the one-time database
	 * build.
	 */
	static Connection getConnection() {
		return SingletonHelper.INSTANCE;
	}

	static PreparedStatement getGetLexPS() {
		return SingletonHelper.GetByLex;
	}

	static PreparedStatement getGetByFirstLexPartPS() {
		return SingletonHelper.GetByFirstLexPart;
	}

	static PreparedStatement getGetLexPartByAllPS() {
		return SingletonHelper.GetLexPartByAll;
	}

	static PreparedStatement getGetNetworkLexPS() {
		return SingletonHelper.GetByNetworkLex;
	}

	static PreparedStatement getGetBySemPS() {
		return SingletonHelper.GetBySem;
	}

	static PreparedStatement getGetByNetworkPS() {
		return SingletonHelper.GetByNetwork;
	}

	static PreparedStatement getGetFeaturesByGroup() {
		return SingletonHelper.GetFeaturesByGroup;
	}

	static PreparedStatement getGetByNetworkFeatures() {
		return SingletonHelper.GetByNetworkFeatures;
	}

	/**
	 * Identity of one lexification result: query rows arrive one per feature, and rows sharing
	 * lex, network, semification and group id are merged under one key. equals and hashCode cover
	 * all four fields, as the HashMap grouping requires.
	 */
	static class LexKey {

		String lex;
		String network;
		String semification;
		int groupid;

		LexKey(String lex, String network, String semification, int groupid) {
			this.lex = lex;
			this.network = network;
			this.semification = semification;
			this.groupid = groupid;
		}

		@Override
		public int hashCode() {
			return Objects.hash(lex, network, semification, groupid);
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof LexKey) {
				final LexKey lk = (LexKey) obj;
				return Objects.equals(lex, lk.lex) && Objects.equals(network, lk.network)
						&& Objects.equals(semification, lk.semification)
						&& Objects.equals(groupid, lk.groupid);
			}
			return false;
		}
	}

	/**
	 * Get lexifications matching a network and the features optionally.
	 * If features are provided, the result only includes lexifications with exactly those features
	 * 
	 * @param network
	 *            the network to search (required)
	 * @param features
	 *            the exact set of features to match (optional)
	 * @return a list of lexifications
	 */
	public static List<Lexification> getLexificationsForNetworkFeaturesOnly(String network, String... features) {
		List<Lexification> lexes = new ArrayList<Lexification>();
		final PreparedStatement lexfinder = getGetByNetworkFeatures();
		final Map<Lexicon.LexKey, Set<String>> fm = new HashMap<>();
		// Sorts the caller's array in place, because the query compares it with a feature array
		// aggregated in feature order. Duplicates never match: {a, a} stays [a, a], while the
		// aggregate holds [a].
		Arrays.sort(features);
		try {
			// Parameter 1 limits the aggregate to the requested features, and parameter 3 is the
			// array it must equal. For a and b, a group holding a, b and c aggregates to [a, b],
			// matches, and is returned with all three features.
			lexfinder.setArray(1, getConnection().createArrayOf("varchar", features));
			lexfinder.setString(2, network);
			lexfinder.setArray(3, getConnection().createArrayOf("varchar", features));

			LogSQL.debug("{}", lexfinder);
			final ResultSet rs = lexfinder.executeQuery();
			while (rs.next()) {
				final LexKey lk = new LexKey(rs.getString(1), rs.getString(2), rs.getString(3), rs.getInt(4));
				// Rows that share a LexKey add their features to one set in fm.
				com.jalbenix.sfgtoolkit.Util.putIntoCollection(fm, lk, rs.getString(5), HashSet::new);
			}

			// now that we have the whole set of lexkey->features combinations, remove those that don't include
			// all the requested features.

			for (final LexKey lk : new HashSet<Lexicon.LexKey>(fm.keySet())) {
				// The loop walks a copy of the key set so entries can be removed from fm as it
				// goes.
				final Set<String> featureSet = fm.get(lk);
				if (!featureSet.containsAll(Arrays.asList(features)))
					fm.remove(lk);
				else
					fm.put(lk, featureSet);
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		// Output follows HashMap iteration order, not the query's order by, and each feature list
		// follows HashSet order.
		for (final Map.Entry<LexKey, Set<String>> entry : fm.entrySet()) {
			final LexKey lk = entry.getKey();
			final List<String> fl = new ArrayList<>(entry.getValue());
			lexes.add(new Lexification(lk.lex, lk.network, lk.semification, fl));
		}
		return lexes;
	}

	/**
	 * Returns lexifications of one network whose semification matches ignoring case, kept when
	 * their group holds every given feature. With no features every match is returned, since
	 * containsAll of an empty list is true.
	 */
	public static List<Lexification> getLexificationsForNetwork(String network, String semification,
			String... features) {
		List<Lexification> lexes = new ArrayList<Lexification>();
		final PreparedStatement lexfinder = getGetByNetworkPS();
		final Map<Lexicon.LexKey, Set<String>> fm = new HashMap<>();
		try {
			// Parameter order follows the SQL: semification first, then network.
			lexfinder.setString(1, semification);
			lexfinder.setString(2, network);

			LogSQL.debug("{}", lexfinder);
			final ResultSet rs = lexfinder.executeQuery();
			while (rs.next()) {
				final LexKey lk = new LexKey(rs.getString(1), rs.getString(2), rs.getString(3), rs.getInt(4));
				com.jalbenix.sfgtoolkit.Util.putIntoCollection(fm, lk, rs.getString(5), HashSet::new);
			}

			// now that we have the whole set of lexkey->features combinations, remove those that don't include
			// all the requested features.
			for (final LexKey lk : new HashSet<Lexicon.LexKey>(fm.keySet())) {
				// For features [a], a group {a, c} stays and a group {b} is dropped.
				final Set<String> featureSet = fm.get(lk);
				if (!featureSet.containsAll(Arrays.asList(features)))
					fm.remove(lk);
				else
					fm.put(lk, featureSet);
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		for (final Map.Entry<LexKey, Set<String>> entry : fm.entrySet()) {
			final LexKey lk = entry.getKey();
			final List<String> fl = new ArrayList<>(entry.getValue());
			lexes.add(new Lexification(lk.lex, lk.network, lk.semification, fl));
		}
		return lexes;
	}

	/**
	 * Same filtering as getLexificationsForNetwork but across all networks, so one lexification
	 * can appear once per network, semification and group.
	 */
	public static List<Lexification> getLexificationsForSemFeatures(String semification, String... features) {
		List<Lexification> lexes = new ArrayList<Lexification>();
		final PreparedStatement lexfinder = getGetBySemPS();
		final Map<Lexicon.LexKey, Set<String>> fm = new HashMap<>();
		try {
			lexfinder.setString(1, semification);

			LogSQL.debug("{}", lexfinder);
			final ResultSet rs = lexfinder.executeQuery();
			while (rs.next()) {
				final LexKey lk = new LexKey(rs.getString(1), rs.getString(2), rs.getString(3), rs.getInt(4));
				com.jalbenix.sfgtoolkit.Util.putIntoCollection(fm, lk, rs.getString(5), HashSet::new);
			}

			// now that we have the whole set of lexkey->features combinations, remove those that don't include
			// all the requested features.
			for (final LexKey lk : new HashSet<Lexicon.LexKey>(fm.keySet())) {
				final Set<String> featureSet = fm.get(lk);
				if (!featureSet.containsAll(Arrays.asList(features)))
					fm.remove(lk);
				else
					fm.put(lk, featureSet);
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		for (final Map.Entry<LexKey, Set<String>> entry : fm.entrySet()) {
			final LexKey lk = entry.getKey();
			final List<String> fl = new ArrayList<>(entry.getValue());
			lexes.add(new Lexification(lk.lex, lk.network, lk.semification, fl));
		}
		return lexes;
	}

	/**
	 * Returns every network, semification and feature group of an exact lex, with no feature
	 * filter; an unknown lex gives an empty list.
	 */
	public static List<Lexification> getLexificationsForLex(String lex) {
		List<Lexification> lexes = new ArrayList<>();
		final PreparedStatement lexfinder = getGetLexPS();
		final Map<Lexicon.LexKey, Set<String>> features = new HashMap<>();

		try {
			lexfinder.setString(1, lex);
			LogSQL.debug("{}", lexfinder);
			final ResultSet rs = lexfinder.executeQuery();
			while (rs.next()) {
				final LexKey lk = new LexKey(rs.getString(1), rs.getString(2), rs.getString(3), rs.getInt(4));
				com.jalbenix.sfgtoolkit.Util.putIntoCollection(features, lk, rs.getString(5), HashSet::new);
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		for (final Map.Entry<LexKey, Set<String>> entry : features.entrySet()) {
			final LexKey lk = entry.getKey();
			final List<String> fl = new ArrayList<>(entry.getValue());
			lexes.add(new Lexification(lk.lex, lk.network, lk.semification, fl));
		}
		return lexes;
	}

	/**
	 * Same as the one-argument form, limited to one network; the SQL takes lex first and network
	 * second, the reverse of this signature.
	 */
	public static List<Lexification> getLexificationsForLex(String network, String lex) {
		List<Lexification> lexes = new ArrayList<>();
		final PreparedStatement lexfinder = getGetNetworkLexPS();
		final Map<Lexicon.LexKey, Set<String>> features = new HashMap<>();

		try {
			lexfinder.setString(1, lex);
			lexfinder.setString(2, network);
			LogSQL.debug("{}", lexfinder);
			final ResultSet rs = lexfinder.executeQuery();
			while (rs.next()) {
				final LexKey lk = new LexKey(rs.getString(1), rs.getString(2), rs.getString(3), rs.getInt(4));
				com.jalbenix.sfgtoolkit.Util.putIntoCollection(features, lk, rs.getString(5), HashSet::new);
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		for (final Map.Entry<LexKey, Set<String>> entry : features.entrySet()) {
			final LexKey lk = entry.getKey();
			final List<String> fl = new ArrayList<>(entry.getValue());
			lexes.add(new Lexification(lk.lex, lk.network, lk.semification, fl));
		}
		return lexes;
	}

	/**
	 * Starting point for matching multi-word lexifications: each result holds the word, index 0,
	 * the whole lex and its word count. Single-word lexifications are never written to MultiLex,
	 * so they never appear here.
	 */
	public static List<LexPart> getFirstLexPart(String lexpart) {
		List<LexPart> parts = new ArrayList<LexPart>();

		final PreparedStatement partfinder = getGetByFirstLexPartPS();

		try {
			partfinder.setString(1, lexpart);
			LogSQL.debug("{}", partfinder);
			final ResultSet rs = partfinder.executeQuery();
			while (rs.next()) {
				final String lp = rs.getString(1);
				final int lpIdx = rs.getInt(2);
				final int lexLen = rs.getInt(3);
				final String l = rs.getString(4);
				// LexPart takes the lex before its length, the reverse of the column order.
				parts.add(new LexPart(lp, lpIdx, l, lexLen));
			}
			return parts;
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Checks whether lexpart is the word at nextIdx of lex. For "New York City",
	 * getNextLexPart("York", 1, "New York City", 3) returns that lex, while "Town" at the same
	 * place returns an empty list.
	 */
	public static List<String> getNextLexPart(String lexpart, int nextIdx, String lex, int lexLen) {
		List<String> lexes = new ArrayList<>();
		final PreparedStatement lexfinder = getGetLexPartByAllPS();

		try {
			lexfinder.setString(1, lexpart);
			lexfinder.setInt(2, nextIdx);
			lexfinder.setString(3, lex);
			lexfinder.setInt(4, lexLen);

			LogSQL.debug("{}", lexfinder);
			final ResultSet rs = lexfinder.executeQuery();
			while (rs.next()) {
				lexes.add(rs.getString(1));
			}
			return lexes;
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
}
