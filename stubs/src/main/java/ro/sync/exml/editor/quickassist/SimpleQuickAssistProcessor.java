/* Stand-in for the host editor's API type SimpleQuickAssistProcessor, members called by the plugin only. */
package ro.sync.exml.editor.quickassist;

public interface SimpleQuickAssistProcessor {
  boolean canAssist(int offset);

  short getPriority();

  IQuickAssistProposal[] computeQuickAssistProposals(int offset);
}
