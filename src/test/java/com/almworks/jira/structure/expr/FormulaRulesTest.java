/*
 * Pins down the formula language by evaluating batches of formulas on one row and comparing a
 * single joined string of results. The helper eval builds the structure and finds its row on first
 * use, then keeps both in static fields shared by every test. It wraps each formula as an "expr"
 * attribute with sp bound to story points, loads all of them in one call, and renders each value
 * as a short token. Some tests call the parser component directly to inspect parse errors,
 * variable ranges and comments.
 */
package com.almworks.jira.structure.expr;

import com.almworks.integers.LongArray;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.RowValues;
import com.almworks.jira.structure.api.attribute.StructureAttributeService;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.forest.ForestSpec;
import org.junit.Test;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static host.RunningHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules of the formula language, run as the "expr" attribute on a row of WEB-2 (8 story points, bound to "sp").
 */
public class FormulaRulesTest {
  /**
   * Set once by the first eval call and reused by every later test in the class; null means not
   * yet built.
   */
  private static ForestSpec ourSpec;
  private static long ourRow;

  /**
   * The values of the formulas joined by " | ": numbers plain, texts quoted, an error as "#" and its code.
   */
  private static String eval(String... formulas) {
    // Lazy setup: the structure holding only WEB-2 is created once, so its single row is row 0 of
    // the latest forest.
    if (ourSpec == null) {
      long s = createStructure("admin");
      addIssues("admin", s, "WEB-2");
      // the spec is made as admin, whose forest it names
      ForestSpec spec = as("admin", () -> ForestSpec.structure(s));
      ourRow = as("admin", () -> component(ForestService.class).getForestSource(spec).getLatest().getForest().getRow(0));
      // Assigned last, so a failure while finding the row leaves the spec null and the next call
      // retries the setup.
      ourSpec = spec;
    }
    Map<String, Object> points = new HashMap<>();
    points.put("id", "customfield");
    points.put("format", "number");
    points.put("params", Collections.singletonMap("fieldId", 10000));
    List<AttributeSpec<?>> specs = new ArrayList<>();
    for (String formula : formulas) {
      Map<String, Object> params = new HashMap<>();
      params.put("formula", formula);
      params.put("variables", Collections.singletonMap("sp", points));
      // JSON_OBJECT format makes each value a map that holds either a "value" or an "error" key,
      // which is what the rendering below reads.
      specs.add(new AttributeSpec<>("expr", ValueFormat.JSON_OBJECT, params));
    }
    List<String> results = new ArrayList<>();
    asUser("admin", () -> {
      // All formulas are computed in one request for the one row, so a batch shares a single load.
      RowValues values = component(StructureAttributeService.class).getAttributeValues(ourSpec, false, LongArray.create(ourRow), specs, null);
      for (AttributeSpec<?> spec : specs) {
        Map<?, ?> json = (Map<?, ?>) values.getLoadedValue(ourRow, spec).getValue().getValue();
        Object value = json.get("value");
        // The error key is checked first, so an error wins even if a value is also present.
        // Numbers drop trailing zeros and print plainly, so 1024.00 gives "1024" and 1000 gives
        // "1000" rather than "1E+3"; a missing value prints as undefined.
        results.add(json.containsKey("error") ? "#" + json.get("error") : value instanceof BigDecimal
          ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : value == null ? "undefined" : "\"" + value + "\"");
      }
    });
    return String.join(" | ", results);
  }

  @Test
  public void operatorsBindAndAssociateAsTheGrammarSays() {
    // Multiplication binds tighter than addition, and same-level operators group left: 10 - 2 + 3
    // = 11, 100 / 10 / 5 = 2, 8 / 2 * 4 = 16. AND binds tighter than OR, and NOT applies to the
    // whole comparison. concat binds looser than +, giving "3" then "7". Chained comparisons and
    // "1 + * 2" are parse errors (#1); both comment styles are skipped, leaving 1 + 2 = 3.
    assertEquals("7 | 11 | 2 | 16 | 5 | 1 | 0 | 1 | 1 | \"37\" | #1 | #1 | 3", eval("1 + 2 * 3", "10 - 2 + 3", "100 / 10 / 5",
      "8 / 2 * 4", "2 - -3", "1 OR 0 AND 0", "0 OR 1 AND 0", "NOT 1 = 2", "!0 && 1 || 0", "1 + 2 concat 3 + 4",
      "1 < 2 < 3", "1 + * 2", "1 /* one */ + /* two */ 2 // three"));
  }

  @Test
  public void valuesConvertAndCompareByKind() {
    // texts that hold numbers count as numbers, other texts match ignoring case; undefined is no number and empty is no text
    assertEquals("15 | #4 | 5 | 1 | 1 | #4 | 1 | 0 | 1 | 0 | 1 | 0",
      eval("\"10\" + 5", "\"abc\" + 5", "undefined + 5", "\"a\" = \"A\"", "\"10.0\" = 10", "\"a\" < 1",
        "undefined = undefined", "undefined < 1", "undefined <= undefined", "\"\" = undefined", "ARRAY(2) = 2", "ARRAY(1, 2) = ARRAY(2, 1)"));
    // only zero, the empty text, undefined and an empty array are false
    assertEquals("\"t\" | \"f\" | \"f\" | \"f\"", eval("IF(\"0\"; \"t\"; \"f\")", "IF(\"\"; \"t\"; \"f\")",
      "IF(ARRAY(); \"t\"; \"f\")", "IF(sp - 8; \"t\"; \"f\")"));
    // Division keeps 34 significant digits, and decimal arithmetic makes 0.1 + 0.2 equal 0.3
    // exactly.
    assertEquals("0.3333333333333333333333333333333333 | 1 | 1024", eval("1 / 3", "0.1 + 0.2 = 0.3", "POW(2, 10)"));
  }

  @Test
  public void conditionsDeclarationsAndLambdas() {
    // IF evaluates only the branch it takes, so 1 / 0 is never reached; IF(0; 1) has no else and
    // gives undefined, and five arguments read as two condition-value pairs and a default. CASE
    // matches "1.0" to 1 and "A" to "a", but undefined matches nothing. CHOOSE is 1-based and
    // accepts "2"; index 3 of two options is #5.
    assertEquals("2 | undefined | 3 | \"b\" | undefined | \"one\" | \"yes\" | \"other\" | \"b\" | #5",
      eval("IF(1; 2; 1 / 0)", "IF(0; 1)", "IF(0; 1; 0; 2; 3)", "if sp > 9 : \"a\" else if sp > 7 : \"b\" else \"c\"",
        "if 0 : 1", "CASE(\"1.0\"; 1; \"one\"; \"other\")", "CASE(\"A\"; \"a\"; \"yes\"; \"no\")", "CASE(undefined; 1; \"one\"; \"other\")",
        "CHOOSE(\"2\"; \"a\"; \"b\")", "CHOOSE(3; \"a\"; \"b\")"));
    // a name is bound where it is written: an inner WITH shadows, a local function keeps the variables it was declared among
    assertEquals("2 | 4 | 8 | 6 | 6 | \"11, 12\" | \"3, 5, 7\" | #2 | 9",
      eval("WITH x = 1 : WITH x = x + 1 : x", "WITH My_Var = 2 : myvar * MY_VAR", "WITH f(x) = x + 1 : WITH g(y) = f(y) * 2 : g(3)",
        "WITH a = 2 : WITH f(x) = x * a : WITH a = 100 : f(3)", "WITH f = x -> x * 3 : f(2)", "WITH n = 10 : ARRAY(1, 2).MAP($ + n)",
        "ARRAY(1, 2, 3).MAP(WITH y = $ * 2 : y + 1)", "WITH f(x) = IF(x <= 1; 1; x * f(x - 1)) : f(5)", "Sp + 1"));
  }

  @Test
  public void errorsPropagateAndInvalidFormulasAreParseErrors() {
    // Division by zero and a non-number give #4, and an error anywhere in an argument, array or
    // lambda result spreads to the whole value. AND and OR stop early, so 0 AND 1 / 0 is 0 and 1
    // OR 1 / 0 is 1. The wrong number of arguments is #3, and a bad argument value, such as MID's
    // start 0, is #5.
    assertEquals("#2 | #4 | 0 | 1 | #4 | #4 | #4 | #4 | #3 | #5 | #3", eval("1 + FOO(1)", "IF(1 / 0; 1; 2)", "0 AND 1 / 0",
      "1 OR 1 / 0", "ARRAY(1, 1 / 0)", "ARRAY(1, 2).MAP($ / (2 - $))", "ARRAY(1, 2).FILTER($ / ($ - 1))",
      "ARRAY(1, 0).MAX_BY(1 / $)", "IF(1)", "MID(\"hello\"; 0; 3)", "SUM()"));
    // names that an aggregation cannot see, duplicate parameters, a stray "$" and a lambda under a function's name
    assertEquals("#1 | #1 | #1 | #1 | #1 | #1 | 2", eval("WITH x = 1 : SUM{x}", "ARRAY(1).MAP(a -> SUM{a})",
      "ARRAY(1).MAP((a, a) -> a)", "$ + 1", "WITH sum = x -> x : 1", "SUM#each{sp}", "WITH sum = 2 : sum"));
  }

  @Test
  public void parseErrorsTellWhereAndWhat() {
    StructureExprParser parser = component(StructureExprParser.class);
    StructureExprAnalysis.ParseError error = parser.analyze("1 + * 2").getParseError();
    assertNotNull(error);
    // Index 4 is the "*", where either a literal or a name was expected.
    assertEquals(4, error.getErrorIndex());
    assertTrue(error.isLiteralExpected() && error.isIdentifierExpected());
    error = parser.analyze("IF(1;\n  2 ").getParseError();
    assertNotNull(error);
    // Line and column are 1-based; column 5 of line two ("  2 ") is the end of input, where ";" or
    // ")" must come next.
    assertEquals("2:5 [;, )]", error.getErrorLine() + ":" + error.getErrorCol() + " " + error.getExpectedTokens());
    error = parser.analyze("sp.(1)").getParseError();
    assertNotNull(error);
    // Index 3 is the "(" after the dot, where a member name was expected.
    assertEquals(3, error.getErrorIndex());
    StructureExprAnalysis valid = parser.analyze("sp + SUM{sp} /* note */");
    assertTrue(valid.isValid());
    // sp is used at [0, 2) and inside SUM{...} at [9, 11); the block comment spans [13, 23). All
    // ranges are half-open character offsets.
    assertEquals("sp [[0, 2), [9, 11)] | [[13, 23)]", valid.getUsedVariables().get(0).getName() + " "
      + valid.getUsedVariables().get(0).getRanges() + " | " + valid.getComments());
  }

  @Test
  public void textFunctions() {
    // CONCAT skips undefined but gives undefined when nothing remains; MID is 1-based, gives ""
    // past the end and #5 for a negative length. LEN counts the digits of 12345, and UPPER maps
    // over an array. JOIN wraps nested arrays in parentheses and shows undefined as "?", or uses
    // the given separator, prefix and suffix.
    assertEquals("\"a1b\" | undefined | \"\" | \"ello\" | \"\" | #5 | 5 | \"A, B\" | \"a b\" | \"(1, ?, (2, 3))\" | \"[1+[2+3]]\"",
      eval("CONCAT(\"a\", 1, undefined, \"b\")", "CONCAT(undefined)", "CONCAT(undefined, \"\")", "MID(\"hello\", 2, 100)",
        "MID(\"hello\", 10, 2)", "MID(\"hello\", 2, -1)", "LEN(12345)", "UPPER(ARRAY(\"a\", \"b\"))", "TRIM(\"  a b  \")",
        "ARRAY(1, undefined, ARRAY(2, 3)).JOIN()", "JOIN(ARRAY(1, ARRAY(2, 3)), \"+\", \"[\", \"]\")"));
    // Triple-quoted text interpolates ${...} and $name, so sp becomes 8; "$5" is left as is, "\$"
    // escapes a dollar sign, and interpolations nest. Curly quotes delimit text. NUMBER trims
    // spaces, fails on an inner space, takes a default as its second argument, and gives undefined
    // for "".
    assertEquals("\"a 3 b 8 c\" | \"price: $5\" | \"esc $sp \"\" | \"in 2\" | \"it's\" | \"a\\nb\" | \"curly\" | 42 | #4 | 7 | undefined",
      eval("\"\"\"a ${1 + 2} b $sp c\"\"\"", "\"\"\"price: $5\"\"\"", "\"\"\"esc \\$sp \\\"\"\"\"", "\"\"\"${\"\"\"in ${2}\"\"\"}\"\"\"",
        "'it\\'s'", "\"a\\nb\"", "“curly”", "NUMBER(\"  42 \")", "NUMBER(\"4 2\")", "NUMBER(\"abc\", 7)", "NUMBER(\"\")"));
  }

  @Test
  public void arrayFunctions() {
    // 1 and 3 pass the filter and square to 1 + 9 = 10. FLATTEN drops undefined, so size 2 remains
    // of three leaves. CONTAINS ignores case but does not look into nested arrays, and
    // CONTAINS_ALL of an empty array is 1. MERGE_ARRAYS skips undefined and takes the scalar 4 as
    // an element; LAST of an empty array is undefined.
    assertEquals("10 | \"1, 2, 3\" | 2 | 3 | 2 | 1 | 0 | 1 | \"1, 2, 3, 4\" | undefined | 13 | #4",
      eval("ARRAY(1, 2, 3).FILTER(x -> x != 2).MAP(x -> x * x).SUM()", "ARRAY(1, ARRAY(2, ARRAY(undefined, 3))).FLATTEN()",
        "ARRAY(1, \"1\", 1.0).UNIQUE().SIZE()", "ARRAY(1, undefined, 3).SIZE()", "ARRAY(1, undefined, ARRAY(undefined, 2)).FLATTEN().SIZE()",
        "CONTAINS(ARRAY(\"A\", \"b\"), \"a\")", "ARRAY(ARRAY(1, 2), 3).CONTAINS(2)",
        "ARRAY(\"x\").CONTAINS_ALL(ARRAY())", "ARRAY(1).MERGE_ARRAYS(undefined, ARRAY(2, 3), 4)", "ARRAY().LAST()",
        "ARRAY(1, 2).SUM(10)", "ARRAY(1, 2).MAP($).SUM(10)"));
    // MAXBY and MINBY pick by length; MAX skips undefined; AVERAGE skips undefined, giving (1 + 3)
    // / 2 = 2. ANY of an empty array is 0 and ALL is 1. FILTER with a number instead of a lambda
    // is #4, and a nested MAP multiplies each inner element.
    assertEquals("\"ccc\" | \"a\" | 3 | \"1, 5\" | 2 | 0 | 1 | #4 | \"10, 20, 30\"",
      eval("ARRAY(\"bb\", \"a\", \"ccc\").MAXBY(LEN($))", "ARRAY(\"bb\", \"a\", \"ccc\").MINBY(LEN($))", "MAX(3, undefined, 2)",
        "MAX(ARRAY(1, 5), 3)", "AVERAGE(1, undefined, 3)", "ARRAY().ANY($ > 5)", "ARRAY().ALL($ > 5)", "ARRAY(1, 2).FILTER(5)",
        "ARRAY(ARRAY(1, 2), ARRAY(3)).MAP($.MAP($ * 10))"));
  }

  @Test
  public void dateAndDurationFunctions() {
    // 2021-03-04 is weekday 4; three days separate March 1 and 4, and one month separates January
    // 31 and March 4. Adding a month to January 31 clamps to February 28, and a year before
    // 2020-02-29 clamps to 2019-02-28. An unparsable date or an unknown unit is #5, and
    // PARSE_DATETIME rolls day 32 of January over to February 1.
    assertEquals("1 | \"2021-3-4 10:20\" | 4 | 3 | 1 | \"2021-2-28\" | \"2019-2-28\" | \"2020-3-1\" | #5 | #5 | 1",
      eval("MAKE_DATE(2021, 3, 4) = DATE(\"2021-03-04\")",
        "WITH d = DATETIME(\"2021-03-04 10:20\") : \"\"\"${YEAR(d)}-${MONTH(d)}-${DAY(d)} ${HOUR(d)}:${MINUTE(d)}\"\"\"",
        "WEEKDAY(DATE(\"2021-03-04\"))", "DAYS_BETWEEN(DATE(\"2021-03-01\"), DATE(\"2021-03-04\"))",
        "MONTHS_BETWEEN(DATE(\"2021-01-31\"), DATE(\"2021-03-04\"))",
        "WITH d = DATE_ADD(DATE(\"2021-01-31\"), 1, \"month\") : \"\"\"${YEAR(d)}-${MONTH(d)}-${DAY(d)}\"\"\"",
        "WITH d = DATE_SUBTRACT(DATE(\"2020-02-29\"), 1, \"years\") : \"\"\"${YEAR(d)}-${MONTH(d)}-${DAY(d)}\"\"\"",
        "WITH d = START_OF_MONTH(DATE_SET(DATE(\"2021-03-15\"), 2020, \"year\")) : \"\"\"${YEAR(d)}-${MONTH(d)}-${DAY(d)}\"\"\"",
        "DATE(\"garbage\")", "DATE_ADD(DATE(\"2021-01-31\"), 1, \"fortnight\")",
        "PARSE_DATETIME(\"32.01.2021\", \"dd.MM.yyyy\") = DATE(\"2021-02-01\")"));
    // a day is 24 hours of calendar time, 8 hours of Jira work time
    assertEquals("93600000 | 28800000 | #5 | 28800000 | -28800000",
      eval("DURATION(\"1d 2h\")", "JIRA_DURATION(\"1d\")", "DURATION(\"abc\")",
        "CALENDAR_DURATION(DATE(\"2021-03-01\"), DATE(\"2021-03-02\"))", "CALENDAR_DURATION(DATE(\"2021-03-02\"), DATE(\"2021-03-01\"))"));
  }
}
