// Stand-in for the AI review server, a game's server that can't be had here. It runs no Go
// engine: it answers the client's Socket.IO events with a plain evaluation of the position sent.
// A position's score is black stones less white stones less komi (setup stones and moves, no
// captures), its win rate a logistic of the score, and its one branch the empty point nearest the
// centre, played by the side to move. Listens on 127.0.0.1:13284 and logs each event it receives.
const http = require('http');
const { randomUUID } = require('crypto');
const { Server } = require('socket.io');

const PORT = 13284;
const BLACK = 1;
const WHITE = 2;

const games = new Map(); // uuid -> game_state

const winRate = (score) => 1 / (1 + Math.exp(-score / 5));

// The colour of the last move, or before the first move the colour that lets initial_player move.
const lastColour = (game, moves) =>
  (moves.length ? moves[moves.length - 1][3] : (game.initial_player === 'black' ? WHITE : BLACK));
const coordinate = (letter) => (letter === '.' ? -1 : letter.charCodeAt(0) - 97);

// Setup stones, then each move [x, y, 0, colour] that is not a pass; later stones replace earlier ones.
function stonesOf(game, moves) {
  const board = new Map();
  for (const [colour, setup] of [[BLACK, game.initial_state.black], [WHITE, game.initial_state.white]]) {
    for (let i = 0; i + 1 < setup.length; i += 2) {
      board.set(`${coordinate(setup[i])},${coordinate(setup[i + 1])}`, colour);
    }
  }
  for (const [x, y, , colour] of moves) {
    if (x >= 0) board.set(`${x},${y}`, colour);
  }
  return board;
}

function scoreOf(game, board) {
  let score = -game.komi;
  for (const colour of board.values()) score += colour === BLACK ? 1 : -1;
  return score;
}

function nearestEmptyToCentre(game, board) {
  let best = null;
  let bestDistance = Infinity;
  for (let y = 0; y < game.height; y++) {
    for (let x = 0; x < game.width; x++) {
      const distance = Math.abs(x - (game.width - 1) / 2) + Math.abs(y - (game.height - 1) / 2);
      if (!board.has(`${x},${y}`) && distance < bestDistance) {
        best = { x, y };
        bestDistance = distance;
      }
    }
  }
  return best;
}

// The analysis of the position after the given moves.
function analyse(game, moves) {
  const board = stonesOf(game, moves);
  const last = moves.length ? moves[moves.length - 1] : [-1, -1, 0, lastColour(game, moves)];
  const score = scoreOf(game, board);
  const branches = [];
  const best = nearestEmptyToCentre(game, board);
  if (best) {
    const after = scoreOf(game, new Map(board).set(`${best.x},${best.y}`, BLACK + WHITE - last[3]));
    const visits = game.width * game.height - board.size;
    branches.push({ visits, win_rate: winRate(after), score: after, moves: [best] });
  }
  return {
    move_number: moves.length,
    move: { x: last[0], y: last[1] },
    win_rate: winRate(score),
    score,
    branches,
  };
}

function review(uuid, game) {
  const message = {};
  for (let n = 0; n <= game.moves.length; n++) {
    message[`move-${n}`] = analyse(game, game.moves.slice(0, n));
  }
  const positions = Object.values(message);
  message.metadata = {
    uuid,
    type: 'full',
    engine: 'stand-in',
    engine_version: '0',
    network: 'none',
    network_size: '0',
    strength: 0,
    date: Math.floor(Date.now() / 1000),
    win_rate: positions[positions.length - 1].win_rate,
    win_rates: positions.map((p) => p.win_rate),
    scores: positions.map((p) => p.score),
  };
  return message;
}

// The variation's letter pairs ('.' for a pass) played after move `from`, colours alternating.
function variationMoves(game, from, variation) {
  const moves = game.moves.slice(0, from);
  let colour = lastColour(game, moves);
  for (let i = 0; i + 1 < variation.length; i += 2) {
    colour = BLACK + WHITE - colour;
    moves.push([coordinate(variation[i]), coordinate(variation[i + 1]), 0, colour]);
  }
  return moves;
}

const httpServer = http.createServer();
const io = new Server(httpServer);

io.on('connection', (socket) => {
  const clientGames = new Map(); // client_uid -> uuid
  socket.onAny((event, msg) => {
    const { hashed_password, game_state, ...shown } = msg || {};
    console.log(`${event} ${JSON.stringify(shown)}`);
  });

  socket.on('cgoban-game', ({ client_uid, game_state }) => {
    const uuid = randomUUID();
    games.set(uuid, game_state);
    clientGames.set(client_uid, uuid);
    socket.emit('game-uuid', { uuid, client_uid });
    socket.emit(uuid, review(uuid, game_state));
  });

  socket.on('cgoban-analyze-variation', ({ uuid, from, variation }) => {
    const game = games.get(uuid);
    if (!game) return;
    socket.emit(uuid, { [`variation-${from}-${variation}`]: analyse(game, variationMoves(game, from, variation)) });
  });

  socket.on('cgoban-unsubscribe', ({ client_uid }) => {
    games.delete(clientGames.get(client_uid));
    clientGames.delete(client_uid);
  });
});

httpServer.listen(PORT, '127.0.0.1', () => console.log(`AI review stand-in listening on 127.0.0.1:${PORT}`));
