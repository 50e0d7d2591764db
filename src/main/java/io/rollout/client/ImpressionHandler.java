/*
 * Single-method callback taking a reporting value and its Experiment.
 */
package io.rollout.client;

import io.rollout.models.Experiment;
import io.rollout.models.ReportingValue;

public interface ImpressionHandler {
	void onImpression(ReportingValue reportingValue, Experiment experiment);
}
