/*
 * Holds the close information of a cash session together with a group and the id of the session it
 * belongs to, as a cached entity marked as coming from the front; values come from the full
 * constructor or the setters.
 */
package resto.frontnet;

import javax.validation.constraints.NotNull;

import resto.config.Group;
import resto.db.CachedEntity;
import resto.db.DataClass;
import resto.db.FrontSourceEntity;
import resto.db.Guid;
import resto.front.cashops.SessionCloseInfo;

@DataClass
@FrontSourceEntity
public class CafeSessionCloseInfoContainer extends CachedEntity {

	private SessionCloseInfo info;
	private Group group;
	/**
	 * The validation and static-analysis not-null annotations mean the session id is expected
	 * whenever the entity is checked.
	 */
	@NotNull
	@org.jetbrains.annotations.NotNull
	private Guid sessionId;

	public CafeSessionCloseInfoContainer() { }

	public CafeSessionCloseInfoContainer(Guid id, SessionCloseInfo info, Group group,
			@org.jetbrains.annotations.NotNull Guid sessionId) {
		super(id);
		this.info = info;
		this.group = group;
		this.sessionId = sessionId;
	}

	public int getItemsCount() {
		// Always reports zero items, whatever info holds.
		return 0;
	}

	public SessionCloseInfo getInfo() {
		return info;
	}

	public void setInfo(SessionCloseInfo info) {
		this.info = info;
	}

	public Group getGroup() {
		return group;
	}

	public void setGroup(Group group) {
		this.group = group;
	}

	@org.jetbrains.annotations.NotNull
	public Guid getSessionId() {
		return sessionId;
	}

	public void setSessionId(@org.jetbrains.annotations.NotNull Guid sessionId) {
		this.sessionId = sessionId;
	}
}
