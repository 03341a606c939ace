/*
 * Evaluates a tree of approval checks for a received telegram. Each group combines its own
 * XMLApprovalData items and nested groups under an AND, OR or NOT condition read from the eval
 * attribute. runApprovalData runs the items first and then the nested groups recursively, counting
 * passes and failures; each failed check arrives as a SequenceException. Comment-only items ask
 * the user to confirm, automatic items are checked against the filter's matched protocol part, and
 * the remaining items show the field's interpreted text for the user to approve. Outcomes are
 * written back to the step as telegram comments.
 */
package com.belrarix.amm.client.scripting;

import com.belrarix.protocol.ProtocolPartFilter;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XMLApprovalDataGroup {
	
	public enum EvalCondition {
		AND, OR, NOT, INVALID
	}

	
	private static Logger log = LoggerFactory.getLogger(XMLApprovalDataGroup.class);
	
	/**
	 * Kept as a raw string for XStream and parsed on each call to getEvalCondition.
	 */
	@XStreamAsAttribute
	private String eval; 
	private	List<XMLApprovalData> approvalDataList = null;
	private	List<XMLApprovalDataGroup> approvalDataGroupList = null;

	public XMLApprovalDataGroup() {		
	}

	/**
	 * Examples: "or" gives OR because case is ignored, "xor" gives INVALID, and null or "" gives
	 * AND.
	 */
	public EvalCondition getEvalCondition() {
		EvalCondition res;
		try {
			if (eval == null || eval.isEmpty()) {
				res = EvalCondition.AND;
			} else {
				res = EvalCondition.valueOf(eval.toUpperCase());
			}			
		} catch (IllegalArgumentException e) {
			log.debug("Eval condition {} is invalid", eval);
			res = EvalCondition.INVALID;
		}
		return res;
	}

	public void setEvalCondition(EvalCondition evalCondition) {
		this.eval = evalCondition.toString();
	}

	public List<XMLApprovalData> getApprovalDataList() {
		return approvalDataList;
	}

	public void setApprovalDataList(List<XMLApprovalData> approvalDataList) {
		// An empty list is stored as null, so runApprovalData treats it like a missing list.
		if (approvalDataList != null && approvalDataList.isEmpty()) {
			approvalDataList = null;
		}
		this.approvalDataList = approvalDataList;
	}

	public List<XMLApprovalDataGroup> getApprovalDataGroupList() {
		return approvalDataGroupList;
	}

	public void setApprovalDataGroupList(List<XMLApprovalDataGroup> approvalDataGroupList) {
		if (approvalDataGroupList != null && approvalDataGroupList.isEmpty()) {
			approvalDataGroupList = null;
		}
		this.approvalDataGroupList = approvalDataGroupList;
	}
	
	
	/**
	 * Each failure is checked against the condition at once, so AND stops at the first failure and
	 * NOT stops at any second child. OR does not stop, and only the final check decides. A group
	 * with no items and no nested groups passes under AND and fails under OR and NOT.
	 */
	protected void runApprovalData(ProtocolPartFilter filter, int telegramRowNo, XMLSequenceStep xmlStep) throws SequenceException {
		
		EvalCondition evalCondition = getEvalCondition(); 
		if (evalCondition == EvalCondition.INVALID) {
			throw new SequenceException("Failed due to invalid eval condition: " + eval);
		}
		
		int success = 0;
		int fail = 0;
		
		if (approvalDataList != null) {
			for (XMLApprovalData approvalData : approvalDataList) {
				try {
					processApprovalData(approvalData, filter, telegramRowNo, xmlStep);
					success++;
				} catch (SequenceException e) {
					fail++;
					// When the condition rejects the running counts, the child's own exception is
					// rethrown, so the caller sees its message rather than the group message.
					if (isAccepted(evalCondition, success, fail, false) == false) {
						throw e;
					}
				}
			}
		}
		
		if (approvalDataGroupList != null) {
			for (XMLApprovalDataGroup approvalDataGroup : approvalDataGroupList) {
				try {
					approvalDataGroup.runApprovalData(filter, telegramRowNo, xmlStep);
					success++;
				} catch (SequenceException e) {
					fail++;
					if (isAccepted(evalCondition, success, fail, false) == false) {
						throw e;
					}
				}
			}
		}

		// Under OR, the failures caught above are dropped, and only this generic message is raised
		// when nothing passed.
		if (isAccepted(evalCondition, success, fail, true) == false) {
			throw new SequenceException("Failed to meet approval conditions (of type " +  eval + ")");
		}
	}
	
	/**
	 * isFinal matters only for OR: during the loops OR accepts any count, because a later child
	 * may still pass. Under NOT, a single failing child gives success 0 and fail 1 and passes. A
	 * single passing child gives success 1 and fails at the final call.
	 */
	private boolean isAccepted(EvalCondition evalCondition, int success, int fail, boolean isFinal) {
		
		boolean res;
		switch (evalCondition) {
		case AND:
			res = (fail == 0);
			break;
		case OR:
			res = (isFinal) ? (success >= 1) : true;
			break;
		case NOT:
			res = (success == 0 && fail == 1);
			break;
		default: // EvalCondition.INVALID
			log.error("EvalCondition should not be {}", evalCondition);
			res = false;
			break;
		}
		return res;
	}

	private void processApprovalData(XMLApprovalData approvalData, ProtocolPartFilter filter, int telegramRowNo, XMLSequenceStep xmlStep) throws SequenceException {
		String comment;

		// Null or blank items always fail, whatever the group condition.
		if (approvalData == null || approvalData.isBlank()) {
			log.error("approvalData is null or blank");
			throw new SequenceException("Failed due to invalid approval data");
		}
		
		if (approvalData.isCommentOnly()) 
		{
			runApprovalDataComment(approvalData, telegramRowNo, xmlStep);
			
		} else {
			// Match fieldId in filter.getMatch()
			if (filter == null) {
				log.info("No receive filters set, hence approval data is invalid: {}", approvalData);
				throw new SequenceException("No receive filter set. Invalid " + approvalData);
			} else if (!approvalData.isFieldToValidateSet() && !approvalData.isFieldFilterSet()) {
				log.warn("approvalData has no fieldToValidate set: {}", approvalData);
				throw new SequenceException("No field set in approval data");
			} else {
				try {
					// Set on every run because the repository is not kept through XStream.
					approvalData.setSubstituteTextRepos(xmlStep.getSubstituteTextRepos());
					if (approvalData.isAutomaticValidated()) {
						// Automatically validate the expected value  
						String approvalDescription = approvalData.automaticValidateFieldValue(filter.getMatch(), approvalData.getComment());
						xmlStep.setTelegramComment(telegramRowNo,  "Step [" + xmlStep.getStepName() + "] - " + approvalDescription, true);
					} else {
						// Manual User validation
						String textToApprove = approvalData.getInterpretedFieldForUserApproval(filter.getMatch());
						// For manual approval the comment is the prompt; for automatic checks the
						// same comment is passed instead as the failure message.
						comment = approvalData.getComment();
	
						if (comment.isEmpty()) {
							comment = "In step [" + xmlStep.getStepName() + "], please approve";
						}
	
						StringBuilder approvalText = new StringBuilder();
	
						approvalText.append(comment);
						approvalText.append(":  ");
						approvalText.append(textToApprove);
	
						if (checkUserApproval(approvalText.toString(), xmlStep) == false) {
							log.debug("Step [{}] - User did not approve: {}", xmlStep.getStepName(), approvalText);
							throw new SequenceException("Step [" + xmlStep.getStepName() + "] - User did not approve [" +  approvalText + "]", true);
						}
	
						xmlStep.setTelegramComment(telegramRowNo,  "Step [" + xmlStep.getStepName() + "] - User approved [" + approvalText + "]", true);
	
						log.trace("Step [{}] - User approved: [{}]", xmlStep.getStepName(), textToApprove);
					}
					
				} catch (SequenceException ex) {
					// Each failure in this branch, including a user rejection, is written to the
					// telegram row before it is rethrown.
					xmlStep.setTelegramComment(telegramRowNo,  "Step [" + xmlStep.getStepName() + "] - Validation failed: " + ex.getMessage(), true);
					throw ex;
				}
			} 
		} 
	}

	private void runApprovalDataComment(XMLApprovalData approvalData, int telegramRowNo, XMLSequenceStep xmlStep) throws SequenceException {
		String comment;
		comment = approvalData.getComment();

		if (checkUserConfirmation(comment, xmlStep) == false) {
			log.debug("Step [{}] - User confirmation of comment [{}]] failed", xmlStep.getStepName(), comment);
			// Comments are written only for row numbers above zero; the failure is still thrown.
			if (telegramRowNo > 0) {
				xmlStep.setTelegramComment(telegramRowNo,  "Step [" + xmlStep.getStepName() + "] - User did not confirm [" + comment + "]", true);
			} 
			
			throw new SequenceException("User did not confirm [" + comment + "]", true);
		}

		if (telegramRowNo > 0) {
			xmlStep.setTelegramComment(telegramRowNo,  "Step [" + xmlStep.getStepName() + "] - User confirmed [" + comment + "]", true);
		} 
		
		
		log.trace("Step [{}] - User confirmation of comment [{}]] successfull", xmlStep.getStepName(), comment);
	}

	/**
	 * Protected and overridable. Both helpers ask the step's getUserConfirmation and differ only
	 * in the title.
	 */
	protected boolean checkUserApproval(String approvalText, XMLSequenceStep xmlStep) throws SequenceException {
		return xmlStep.getUserConfirmation(approvalText, "Step [" + xmlStep.getStepName() + "] approval:");
	}
	
	protected boolean checkUserConfirmation(String userConfirmation, XMLSequenceStep xmlStep) throws SequenceException {
		return xmlStep.getUserConfirmation(userConfirmation, "Step [" + xmlStep.getStepName() + "] confirmation:");
	}

}
