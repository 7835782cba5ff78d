/* Stand-in for the host editor's API type IQuickAssistProposal, members called by the plugin only. */
package ro.sync.exml.editor.quickassist;

public interface IQuickAssistProposal {
  String getRenderString();

  String getDocumentation();

  void apply();

  QuickAssistProposalGroup getParentGroup();
}
