/*
 * Stateless driver that turns power device commands into agent tasks. putTask logs the start and
 * hands the task to AgentQueue under the device's agent id. It wraps the caller's callback so the
 * outcome is forwarded and the finish is logged.
 */
package resto.devices;

import resto.db.DataClass;
import resto.devices.agent.AgentErrorResult;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.AgentQueue;
import resto.devices.agent.Callback;
import resto.front.power_device.PowerDeviceChannelStateResult;
import resto.front.power_device.PowerDeviceRegisterTask;
import resto.front.power_device.SetChannelStateTask;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.utils.log4j.RestoLogger;

@DataClass
public class PowerDeviceDriver implements AgentDriver {

	public void setChannelState(int channel, boolean enable, Callback<? super PowerDeviceChannelStateResult> callback, PowerDevice device) {
		putTask(device, new SetChannelStateTask(device.getId(), channel, enable), callback);
	}

	/**
	 * A null callback is accepted; the result is then dropped and no finish line is logged. The
	 * callback runs before the log line, so if it throws, the finish is not logged.
	 */
	protected <T extends AgentOkResult> void putTask(PowerDevice device, PowerDeviceRegisterTask<T> task, Callback<? super T> callback) {
		LOG.info(START_TASK + ": " + task.toString());
		AgentQueue.getInstance().putTask(device.getAgentId(), task, new Callback<T>() {
			@Override
			public void completed(T result) {
				if (callback != null) {
					callback.completed(result);
					LOG.info(FINISH_TASK);
				}
			}

			@Override
			public void failed(AgentErrorResult result) {
				if (callback != null) {
					callback.failed(result);
					LOG.error(FINISH_TASK + ": " + result.getMessage());
				}
			}
		});
	}

	@Override
	public String getAgentModel() {
		// Returns the same string as getDriverName.
		return "PowerDeviceDriver";
	}

	@Override
	public String getFriendlyModel() {
		return LocalizationUtil.getMessage(RestoServerResources.PowerDeviceDriver);
	}

	@Override
	public String getDriverName() {
		return "PowerDeviceDriver";
	}

	private static final String START_TASK = "Start task";

	private static final String FINISH_TASK = "Finish task";

	private static final RestoLogger LOG = RestoLogger.getLogger();

}
