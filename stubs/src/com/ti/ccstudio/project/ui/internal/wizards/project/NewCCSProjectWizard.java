/*
 * Stand-in for the product's new-project wizard: the platform's own new-project wizard.
 */
package com.ti.ccstudio.project.ui.internal.wizards.project;

import org.eclipse.ui.wizards.newresource.BasicNewProjectResourceWizard;

public class NewCCSProjectWizard extends BasicNewProjectResourceWizard {
}
