/*
 * Rewrites all eleven columns of the vehicles row whose vehicleId matches the entity. Positions 1
 * to 11 take the same values in the same order as the vehicle insert adapter. Position 12 repeats
 * vehicleId for the WHERE clause, so an update leaves the key as it was.
 */
package uk.co.drameren.towertrailmc.data.mileage

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("UNCHECKED_CAST")
public class VehicleEntityUpdateAdapter : EntityDeleteOrUpdateAdapter<VehicleEntity>() {
  /**
   * OR ABORT makes a constraint violation fail this statement with an error and undo its change.
   * An id that matches no row updates nothing.
   */
  protected override fun createQuery(): String =
      "UPDATE OR ABORT `vehicles` SET `vehicleId` = ?,`registration` = ?,`nickname` = ?,`make` = ?,`model` = ?,`fuelType` = ?,`oilType` = ?,`bluetoothName` = ?,`createdAtEpochMillis` = ?,`updatedAtEpochMillis` = ?,`isActive` = ? WHERE `vehicleId` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: VehicleEntity) {
    statement.bindText(1, entity.vehicleId)
    statement.bindText(2, entity.registration)
    val _tmpNickname: String? = entity.nickname
    if (_tmpNickname == null) {
      statement.bindNull(3)
    } else {
      statement.bindText(3, _tmpNickname)
    }
    val _tmpMake: String? = entity.make
    if (_tmpMake == null) {
      statement.bindNull(4)
    } else {
      statement.bindText(4, _tmpMake)
    }
    val _tmpModel: String? = entity.model
    if (_tmpModel == null) {
      statement.bindNull(5)
    } else {
      statement.bindText(5, _tmpModel)
    }
    val _tmpFuelType: String? = entity.fuelType
    if (_tmpFuelType == null) {
      statement.bindNull(6)
    } else {
      statement.bindText(6, _tmpFuelType)
    }
    val _tmpOilType: String? = entity.oilType
    if (_tmpOilType == null) {
      statement.bindNull(7)
    } else {
      statement.bindText(7, _tmpOilType)
    }
    val _tmpBluetoothName: String? = entity.bluetoothName
    if (_tmpBluetoothName == null) {
      statement.bindNull(8)
    } else {
      statement.bindText(8, _tmpBluetoothName)
    }
    statement.bindLong(9, entity.createdAtEpochMillis)
    statement.bindLong(10, entity.updatedAtEpochMillis)
    // isActive is encoded as 1 or 0, the same as on insert, so rows read back alike whichever path
    // wrote them.
    val _tmp: Int = if (entity.isActive) 1 else 0
    statement.bindLong(11, _tmp.toLong())
    statement.bindText(12, entity.vehicleId)
  }
}
