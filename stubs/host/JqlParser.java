// Stand-in for the Jira host: parser of JQL text into the query model (field op value, AND, OR, NOT, parentheses, ORDER BY).
package host;

import com.atlassian.jira.jql.parser.JqlParseErrorMessage;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.query.Query;
import com.atlassian.query.QueryImpl;
import com.atlassian.query.clause.*;
import com.atlassian.query.operand.*;
import com.atlassian.query.operator.Operator;
import com.atlassian.query.order.OrderByImpl;
import com.atlassian.query.order.SearchSort;
import com.atlassian.query.order.SortOrder;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits JQL text into quoted strings, operator symbols and bare words, then parses the tokens by
 * recursive descent, with OR binding looser than AND and NOT binding tightest, into a query with
 * an optional ORDER BY list.
 */
class JqlParser {
  private static final Pattern TOKEN =
    Pattern.compile("\\s*(?:(\"(?:[^\"\\\\]|\\\\.)*\"|'(?:[^'\\\\]|\\\\.)*')|(!=|!~|<=|>=|[()=~,<>])|([^\\s()=!~<>,\"']+))");

  private final String myText;
  private final List<Token> myTokens = new ArrayList<>();
  private int myPos;

  JqlParser(String text) throws JqlParseException {
    myText = text;
    Matcher m = TOKEN.matcher(text);
    int at = 0;
    while (at < text.length() && m.find(at) && m.start() == at && m.end() > at) {
      if (m.group(1) != null) {
        String quoted = m.group(1);
        myTokens.add(new Token(quoted.substring(1, quoted.length() - 1).replaceAll("\\\\(.)", "$1"), true, m.start(1)));
      } else if (m.group(2) != null || m.group(3) != null) {
        myTokens.add(new Token(m.group(2) != null ? m.group(2) : m.group(3), false, m.start(m.group(2) != null ? 2 : 3)));
      }
      at = m.end();
    }
    if (!text.substring(at).trim().isEmpty()) throw error(at, text.substring(at).trim());
  }

  Query parse() throws JqlParseException {
    Clause where = atEnd() || peek("order") ? null : or();
    List<SearchSort> sorts = new ArrayList<>();
    if (accept("order")) {
      expect("by");
      do {
        String field = next().myText;
        SortOrder order = accept("asc") ? SortOrder.ASC : accept("desc") ? SortOrder.DESC : null;
        sorts.add(new SearchSort(field, order));
      } while (accept(","));
    }
    if (!atEnd()) throw error(myTokens.get(myPos));
    return new QueryImpl(where, new OrderByImpl(sorts), myText);
  }

  private Clause or() throws JqlParseException {
    List<Clause> clauses = new ArrayList<>();
    do {
      clauses.add(and());
    } while (accept("or"));
    return clauses.size() == 1 ? clauses.get(0) : new OrClause(clauses);
  }

  private Clause and() throws JqlParseException {
    List<Clause> clauses = new ArrayList<>();
    do {
      clauses.add(not());
    } while (accept("and"));
    return clauses.size() == 1 ? clauses.get(0) : new AndClause(clauses);
  }

  private Clause not() throws JqlParseException {
    if (accept("not")) return new NotClause(not());
    if (accept("(")) {
      Clause clause = or();
      expect(")");
      return clause;
    }
    String field = next().myText;
    Operator operator;
    if (accept("=")) operator = Operator.EQUALS;
    else if (accept("!=")) operator = Operator.NOT_EQUALS;
    else if (accept("~")) operator = Operator.LIKE;
    else if (accept("in")) operator = Operator.IN;
    else if (accept("not")) {
      expect("in");
      operator = Operator.NOT_IN;
    } else if (accept("is")) operator = accept("not") ? Operator.IS_NOT : Operator.IS;
    else throw error(atEnd() ? null : myTokens.get(myPos));
    return new TerminalClauseImpl(field, operator, operand());
  }

  private Operand operand() throws JqlParseException {
    if (accept("(")) {
      List<Operand> values = new ArrayList<>();
      do {
        values.add(operand());
      } while (accept(","));
      expect(")");
      return new MultiValueOperand(values);
    }
    Token t = next();
    if (!t.myQuoted && (t.is("empty") || t.is("null"))) return EmptyOperand.EMPTY;
    if (!t.myQuoted && accept("(")) {
      List<String> args = new ArrayList<>();
      if (!accept(")")) {
        do {
          args.add(next().myText);
        } while (accept(","));
        expect(")");
      }
      return new FunctionOperand(t.myText, args);
    }
    return !t.myQuoted && t.myText.matches("-?\\d{1,18}") ? new SingleValueOperand(Long.valueOf(t.myText)) : new SingleValueOperand(t.myText);
  }

  private boolean atEnd() {
    return myPos >= myTokens.size();
  }

  private boolean peek(String word) {
    return !atEnd() && !myTokens.get(myPos).myQuoted && myTokens.get(myPos).is(word);
  }

  private boolean accept(String word) {
    if (!peek(word)) return false;
    myPos++;
    return true;
  }

  private void expect(String word) throws JqlParseException {
    if (!accept(word)) throw error(atEnd() ? null : myTokens.get(myPos));
  }

  private Token next() throws JqlParseException {
    if (atEnd()) throw error(null);
    return myTokens.get(myPos++);
  }

  private JqlParseException error(Token t) {
    return t == null ? new JqlParseException(new JqlParseErrorMessage("jql.parse.unexpected.end", 1, myText.length() + 1))
      : error(t.myColumn, t.myText);
  }

  private static JqlParseException error(int column, String text) {
    return new JqlParseException(new JqlParseErrorMessage("jql.parse.unexpected.text", 1, column + 1, text));
  }

  private static class Token {
    final String myText;
    final boolean myQuoted;
    final int myColumn;

    Token(String text, boolean quoted, int column) {
      myText = text;
      myQuoted = quoted;
      myColumn = column;
    }

    boolean is(String word) {
      return myText.equalsIgnoreCase(word);
    }
  }
}
