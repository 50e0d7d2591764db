/*
 * Applies conditions to registered remote variables by evaluating each condition with the parser
 * and storing the result as the variable's value. Models that name no registered variable are
 * skipped. Variables already frozen by a read keep their value unless unfreeze runs first.
 */
package io.rollout.remoteconfiguration;

import io.rollout.roxx.Parser;

import java.util.List;

public class RoxRemoteConfigurationSetter {

  RoxRemoteConfigurationRepository repository;
  private Parser parser;

  public RoxRemoteConfigurationSetter(RoxRemoteConfigurationRepository repository, Parser parser) {
    this.repository = repository;
    this.parser = parser;
  }

  public void setForRemoteVariables(List<RoxRemoteConfigurationModel> remoteConfigurationModels) {
    for (RoxRemoteConfigurationModel remoteConfigurationModel : remoteConfigurationModels) {
      RoxRemoteConfiguration variable = this.repository.getRemoteVariableByName(remoteConfigurationModel.getName());
      if (variable != null) {
        setValueFromConditionForRemoteVariable(variable, remoteConfigurationModel.getCondition());
      }
    }
  }

  public void setValueFromConditionForRemoteVariable(RoxRemoteConfiguration variable, String condition) {
    // A null or empty condition leaves the value untouched. A non-empty one that evaluates to null
    // falls back to the default, so an INT variable with default 3 gets 3 back.
    if (condition != null && !condition.isEmpty()) {
      // The evaluation method follows the variable's type, and the four branches cover every
      // constant of that type.
      if (variable.getType() == RoxRemoteConfiguration.Type.BOOL) {
        Boolean boolValue = parser.evaluateExpressionToBool(condition);
        variable.setValue((boolValue == null) ? variable.getDefaultValue() : boolValue);
      } else if (variable.getType() == RoxRemoteConfiguration.Type.DOUBLE) {
        Double doubleValue = parser.evaluateExpressionToDouble(condition);
        variable.setValue((doubleValue == null) ? variable.getDefaultValue() : doubleValue);
      } else if (variable.getType() == RoxRemoteConfiguration.Type.INT) {
        Integer intValue = parser.evaluateExpressionToInt(condition);
        variable.setValue((intValue == null) ? variable.getDefaultValue() : intValue);
      } else if (variable.getType() == RoxRemoteConfiguration.Type.STRING) {
        String stringValue = parser.evaluateExpressionToString(condition);
        variable.setValue((stringValue == null) ? variable.getDefaultValue() : stringValue);
      }
    }
  }

  public void unfreeze() {
    for (RoxRemoteConfiguration variable : this.repository.getAllRemoteVariables().values()) {
      variable.unfreeze();
    }
  }

  /**
   * Resets every registered variable, frozen or not, since resetToDefault skips the frozen check.
   */
  public void setDefaultValues() {
    for (RoxRemoteConfiguration variable : this.repository.getAllRemoteVariables().values()) {
      variable.resetToDefault();
    }
  }
}
