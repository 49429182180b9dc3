/*
 * Turns a jql or sjql aggregation in a formula into a spec of the boolean query attribute, and
 * checks the query text by parsing it when the expression is validated. The two nested subclasses
 * differ only in the query type string, which the base class passes both to the parser and into
 * the spec.
 */
package com.almworks.jira.structure.expr;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeSpecBuilder;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.api.util.SpecParams;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.query.VariousQueryParser;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.almworks.jira.structure.extension.attribute.query.QueryMatchProvider.*;

/**
 * The jql{...} and sjql{...} aggregations: whether the row's item matches the query, as the "query-match"
 * attribute gives it. They take no modifiers.
 */
public abstract class QueryExprAggregation implements ExprAggregation {
  private final VariousQueryParser myQueryParser;
  private final String myQueryType;

  protected QueryExprAggregation(VariousQueryParser queryParser, String queryType) {
    myQueryParser = queryParser;
    myQueryType = queryType;
  }

  @NotNull
  @Override
  public AttributeSpec<?> createSpec(@NotNull String expression, @NotNull Map<String, ExprValue> modifiers,
    @Nullable SpecParams exprVariables)
  {
    // Modifiers and variables are not read, so the spec carries only the query text and its type.
    return AttributeSpecBuilder.create(QUERY_ATTRIBUTE_ID, ValueFormat.BOOLEAN).params()
      .set(QUERY_PARAMETER_NAME, expression)
      .set(QUERY_TYPE_PARAMETER_NAME, myQueryType)
      .build();
  }

  @Override
  public I18nText validateModifier(String name, ExprValue value) {
    // Every modifier is rejected, whatever its value, and its name goes into the message.
    return new I18nText("s.expr.error.unknown-modifier", new Object[] {name});
  }

  @Override
  public void validateExpression(String expression) throws StructureException {
    // The parse result is dropped; only the StructureException of a query that does not parse
    // matters here.
    myQueryParser.parse(expression, myQueryType);
  }

  public static class Jql extends QueryExprAggregation {
    public Jql(VariousQueryParser queryParser) {
      super(queryParser, "jql");
    }
  }

  public static class Sjql extends QueryExprAggregation {
    public Sjql(VariousQueryParser queryParser) {
      super(queryParser, "sjql");
    }
  }
}
