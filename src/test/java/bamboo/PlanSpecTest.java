/*
 * Builds the plan from PlanSpec into its Bamboo Specs property model and checks it in three ways:
 * the stage order and manual flags plus a failure notification, that every repository named by
 * checkout tasks or repository triggers is linked, and that main writes the plan YAML before the
 * permissions YAML. The first two tests read only the built PlanProperties. The third changes the
 * static RunnerSettings so that main writes YAML files into a temporary folder instead of
 * publishing over REST, then turns REST back on.
 */
package bamboo;

import com.atlassian.bamboo.specs.api.model.notification.AnyNotificationRecipientProperties;
import com.atlassian.bamboo.specs.api.model.notification.NotificationProperties;
import com.atlassian.bamboo.specs.api.model.notification.NotificationTypeProperties;
import com.atlassian.bamboo.specs.api.model.plan.JobProperties;
import com.atlassian.bamboo.specs.api.model.plan.PlanProperties;
import com.atlassian.bamboo.specs.api.model.plan.StageProperties;
import com.atlassian.bamboo.specs.api.model.repository.PlanRepositoryLinkProperties;
import com.atlassian.bamboo.specs.api.model.repository.VcsRepositoryIdentifierProperties;
import com.atlassian.bamboo.specs.api.model.trigger.RepositoryBasedTriggerProperties;
import com.atlassian.bamboo.specs.api.model.trigger.TriggerProperties;
import com.atlassian.bamboo.specs.api.rsbs.RunnerSettings;
import com.atlassian.bamboo.specs.api.util.EntityPropertiesBuilders;
import com.atlassian.bamboo.specs.builders.notification.PlanFailedNotification;
import com.atlassian.bamboo.specs.model.task.CheckoutItemProperties;
import com.atlassian.bamboo.specs.model.task.VcsCheckoutTaskProperties;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PlanSpecTest {

    /**
     * The rule gives each test a new empty directory and deletes it afterwards, so the files main
     * writes in one test can never be counted in another.
     */
    @Rule
    public TemporaryFolder yamlDir = new TemporaryFolder();

    /**
     * JUnit 4 creates a new instance for each test method, so this field is rebuilt per test, and
     * an exception from building the plan fails every test.
     */
    private final PlanProperties plan = EntityPropertiesBuilders.build(new PlanSpec().plan());

    /**
     * The plan validates, runs its four stages in the documented order with Release manual, and
     * notifies the Slack room when it fails.
     */
    @Test
    public void planValidatesWithStagesInOrderAndFailureNotification() {
        List<String> names = plan.getStages().stream().map(StageProperties::getName).collect(Collectors.toList());
        assertEquals(Arrays.asList("Build and test", "Dependency builds", "Release", "Bump version"), names);
        for (StageProperties stage : plan.getStages()) {
            // The stage name is the failure message. The expected value is true only for Release,
            // so a manual stage other than Release, or a Release that is not manual, fails.
            assertEquals(stage.getName(), stage.getName().equals("Release"), stage.isManual());
        }

        // A freshly built failed-plan type is compared by equals with each notification's type,
        // and notifications of any other type are skipped.
        NotificationTypeProperties planFailed = EntityPropertiesBuilders.build(new PlanFailedNotification());
        boolean notifiesSlack = false;
        for (NotificationProperties notification : plan.getNotifications()) {
            if (!planFailed.equals(notification.getType())) {
                continue;
            }
            // Using |= keeps a match once one is found. A recipient counts only if both its plugin
            // module key and its recipient string equal the PlanSpec constants.
            notifiesSlack |= notification.getRecipients().stream()
                    .filter(AnyNotificationRecipientProperties.class::isInstance)
                    .map(AnyNotificationRecipientProperties.class::cast)
                    .anyMatch(recipient -> PlanSpec.ATLASSIAN_SLACK_PLUGIN.equals(recipient.getAtlassianPlugin().getCompleteModuleKey())
                            && PlanSpec.TLT_DEVS_SLACK_ROOM_LINK.equals(recipient.getRecipientString()));
        }
        assertTrue("no failed-plan notification to Slack", notifiesSlack);
    }

    /**
     * Checkout items and the Bitbucket Server trigger find repositories by name, so each name must
     * be linked to the plan.
     */
    @Test
    public void everyNamedRepositoryIsLinked() {
        Set<String> linked = new HashSet<>();
        for (PlanRepositoryLinkProperties link : plan.getRepositories()) {
            // The parent name of each linked repository definition is the name that checkout items
            // and triggers are compared against below.
            linked.add(link.getRepositoryDefinition().getParentName());
        }

        List<VcsRepositoryIdentifierProperties> named = new ArrayList<>();
        for (StageProperties stage : plan.getStages()) {
            for (JobProperties job : stage.getJobs()) {
                // Both regular and final tasks are scanned, only VCS checkout tasks contribute,
                // and duplicate repository names are kept because they are harmless to the check.
                Stream.concat(job.getTasks().stream(), job.getFinalTasks().stream())
                        .filter(VcsCheckoutTaskProperties.class::isInstance)
                        .flatMap(task -> ((VcsCheckoutTaskProperties) task).getCheckoutItems().stream())
                        .map(CheckoutItemProperties::getRepository)
                        .forEach(named::add);
            }
        }
        for (TriggerProperties trigger : plan.getTriggers()) {
            if (trigger instanceof RepositoryBasedTriggerProperties) {
                named.addAll(((RepositoryBasedTriggerProperties) trigger).getSelectedTriggeringRepositories());
            }
        }

        // This stops the test from passing vacuously when nothing names a repository.
        assertFalse(named.isEmpty());
        for (VcsRepositoryIdentifierProperties repository : named) {
            assertTrue(repository.getName() + " is not linked to the plan", linked.contains(repository.getName()));
        }
    }

    /**
     * main publishes the plan first and its permissions second; with REST off, Bamboo Specs numbers
     * the YAML files it writes in that order.
     */
    @Test
    public void mainPublishesPlanThenPermissions() throws IOException {
        // RunnerSettings is static state, so the finally block restores REST even if main throws.
        RunnerSettings.setRestEnabled(false);
        RunnerSettings.setYamlDir(yamlDir.getRoot().toPath());
        try {
            PlanSpec.main();
        } finally {
            RunnerSettings.setRestEnabled(true);
        }

        List<Path> files;
        try (Stream<Path> walk = Files.walk(yamlDir.getRoot().toPath())) {
            // Sorting by file name depends on the numbered names putting the first publication
            // first.
            files = walk.filter(Files::isRegularFile)
                    .sorted((a, b) -> a.getFileName().compareTo(b.getFileName()))
                    .collect(Collectors.toList());
        }
        // An extra or missing published entity fails here, before the contents are read.
        assertEquals(2, files.size());
        String planYaml = new String(Files.readAllBytes(files.get(0)), StandardCharsets.UTF_8);
        String permissionYaml = new String(Files.readAllBytes(files.get(1)), StandardCharsets.UTF_8);
        // Each YAML text is the failure message, so a mismatch shows the whole file.
        assertTrue(planYaml, planYaml.contains("rootEntity: !!com.atlassian.bamboo.specs.api.model.plan.PlanProperties"));
        assertTrue(permissionYaml, permissionYaml.contains("rootEntity: !!com.atlassian.bamboo.specs.api.model.permission.PlanPermissionsProperties"));
        // The permissions file must mention the plan key parts and the bot user.
        for (String expected : new String[]{"key: CATALOGUEENTITIES", "key: MAIN", "buildeng-doctor-bot"}) {
            assertTrue(expected, permissionYaml.contains(expected));
        }
    }
}
