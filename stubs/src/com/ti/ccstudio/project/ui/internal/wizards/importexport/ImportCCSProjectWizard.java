/*
 * Stand-in for the product's import-project wizard: the platform's own import-existing-projects wizard.
 */
package com.ti.ccstudio.project.ui.internal.wizards.importexport;

import org.eclipse.ui.wizards.datatransfer.ExternalProjectImportWizard;

public class ImportCCSProjectWizard extends ExternalProjectImportWizard {
}
