// beltelin_roomgen bridge (startup scope). Hands the pack's room-node function to the Java engine,
// which reaches the pack's get_random_room / get_random_room_forge_room through that function's scope.
// Does nothing when the pack defines neither function.
(function () {
  var anchor = null;
  if (typeof global !== 'undefined') anchor = global.__kubejs_tick_room_node || global.tick_room_node || null;
  if (!anchor && typeof tick_room_node === 'function') anchor = tick_room_node;
  if (anchor) RoomgenBridge.resolvePickRoomFromScope(anchor);
})();
